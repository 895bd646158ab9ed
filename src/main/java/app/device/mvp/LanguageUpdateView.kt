package app.device.mvp

/**
 * The start screen as the language and agreement checks see it: the start screen's own callbacks.
 */
interface LanguageUpdateView : SplashView
