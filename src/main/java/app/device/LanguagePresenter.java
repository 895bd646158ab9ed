/*
 * Keeps the stored texts for a language in step with a server config and then reports the chosen
 * language. syncLanguage runs a public pass and then a private pass. Each pass compares the
 * locally stored version with the version in the LangConfigResponse and, when they differ,
 * downloads the text from the matching URL and stores it through saveLanguageText. A pass whose
 * version is unchanged moves straight on, and reportLanguage posts the language code with the
 * token-bearing client. Versions live in preferences keyed by the language code plus
 * "_language_ver" or "_language_private_ver", with a default of 0. Every request is bound to the
 * view's lifecycle, so the view must be attached when a request starts.
 */
package app.device;

import app.device.callback.LanguageConfigSaver;
import app.device.mvp.LanguageView;
import app.dispatch2.CallbackDispatcher;
import app.dispatch2.RequestCallback;
import app.dispatch2.PresenterConsumer;
import app.helpers.AppUtils;
import app.text.Logger;
import app.text.PreferenceDelegate;
import app.store.TextStore;
import app.base.BasePresenter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.RxScheduler;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.api.http.response.Lang;
import com.lorrotor.homgar.api.http.response.LangConfig;
import com.lorrotor.homgar.api.http.response.LangConfigResponse;
import com.lorrotor.homgar.bean.LanguageBean;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableCreate;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.jvm.internal.PropertyReference0Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class LanguagePresenter extends BasePresenter<LanguageView> {
    /**
     * syncLanguage reads index 0 for the public version and index 1 for the private one; indices 2
     * to 4 are mutable references named logUpload, languageVer and languagePrivateVer.
     */
    public static final KProperty<Object>[] delegatedProperties;
    /**
     * Holds a TextStore, not a logger: saveLanguageText hands it to the saver and takes its tag
     * for the log line.
     */
    public final TextStore logger = new TextStore(1);
    public final HomgarClient anonymousClient;
    public final HomgarClient authClient;

    // Property references for the locally delegated preference values.
    static {
        KProperty[] kPropertyArr = new KProperty[5];
        PropertyReference0Impl languageVerRef = new PropertyReference0Impl(LanguagePresenter.class, "languageVer", "<v#0>", 0);
        Reflection.property0(languageVerRef);
        kPropertyArr[0] = languageVerRef;
        kPropertyArr[1] = new PropertyReference0Impl(LanguagePresenter.class, "languagePrivateVer", "<v#1>", 0);
        kPropertyArr[2] = new MutablePropertyReference0Impl(LanguagePresenter.class, "logUpload", "<v#2>", 0);
        kPropertyArr[3] = new MutablePropertyReference0Impl(LanguagePresenter.class, "languageVer", "<v#3>", 0);
        kPropertyArr[4] = new MutablePropertyReference0Impl(LanguagePresenter.class, "languagePrivateVer", "<v#4>", 0);
        delegatedProperties = kPropertyArr;
    }

    public LanguagePresenter() {
        ServiceGenerator generator = ServiceGenerator.INSTANCE;
        this.anonymousClient = generator.createHomgarService();
        // authClient is built with the token Business holds when this presenter is constructed;
        // reportLanguage sends through it.
        this.authClient = generator.createHomgarService(Business.INSTANCE.getMToken());
    }

    /**
     * isPublic selects the pass. The public config is dereferenced without a check, so it must be
     * present, while a missing private config counts as version -1. Example: for code "en" with
     * stored public version 3, a server version of 3 starts the private pass at once, and a server
     * version of 4 looks up the "en" URL.
     */
    public final void syncLanguage(LanguageBean language, LangConfigResponse result, boolean isPublic) {
        PreferenceDelegate languageVer = new PreferenceDelegate(language.getCode() + "_language_ver", 0);
        PreferenceDelegate privateVer = new PreferenceDelegate(language.getCode() + "_language_private_ver", 0);
        int n;
        if (isPublic) {
            int savedVer = ((Number) languageVer.getValue(delegatedProperties[0])).intValue();
            n = savedVer == result.getPublicLang().getVersion() ? 0 : 1;
        } else {
            int savedPrivateVer = ((Number) privateVer.getValue(delegatedProperties[1])).intValue();
            LangConfig vPrivateLang = result.getPrivateLang();
            // With no private config the stored value is compared with -1, so a stored 0 counts as
            // changed; the lookup below then yields an empty URL and empty text is saved.
            if (savedPrivateVer != (vPrivateLang != null ? vPrivateLang.getVersion() : -1))
                n = 1;
            else
                n = 0;
        }
        if (n != 0) {
            String url;
            if (isPublic) {
                Iterable<Lang> publicLang = result.getPublicLang().getUrls();
                if (publicLang != null) {
                    ArrayList<Lang> arrayList = new ArrayList<>();
                    // Only entries whose lang equals the language code are kept. If several match,
                    // the last one's URL wins, and none leaves the URL empty.
                    for (Lang lang : publicLang) {
                        if (Intrinsics.areEqual(lang.getLang(), language.getCode())) {
                            arrayList.add(lang);
                        }
                    }
                    url = "";
                    for (Lang item : arrayList) {
                        url = item.getUrl();
                    }
                } else {
                    url = "";
                }
            } else {
                LangConfig vPrivateLang = result.getPrivateLang();
                if (vPrivateLang != null) {
                    Iterable<Lang> privateUrls = vPrivateLang.getUrls();
                    if (privateUrls != null) {
                        ArrayList<Lang> arrayList = new ArrayList<>();
                        for (Lang next : privateUrls) {
                            if (Intrinsics.areEqual(next.getLang(), language.getCode())) {
                                arrayList.add(next);
                            }
                        }
                        url = "";
                        for (Lang item2 : arrayList) {
                            url = item2.getUrl();
                        }
                    } else {
                        url = "";
                    }
                } else {
                    url = "";
                }
            }
            // n is reused as the have-URL flag: an empty URL skips the download and saves empty
            // text for this pass instead.
            if (url.length() > 0) {
                n = 1;
            } else {
                n = 0;
            }
            if (n != 0) {
                // The download goes through a freshly created client without a token, not through
                // either field.
                Observable language_Configuration = ServiceGenerator.INSTANCE.createHomgarService().getLanguage(url)
                                                        .compose(RxScheduler.INSTANCE.Obs_local_io_main());

                LanguageView languageView = this.view;
                // Throws when the view is detached, since its lifecycle is needed to bind the
                // call.
                Intrinsics.checkNotNull(languageView);

                ObservableSubscribeProxy subscribe = (ObservableSubscribeProxy) language_Configuration.as(languageView.bindLifecycle());
                // Success goes to LanguageConfigSaver with this pass's arguments, and a failed
                // download goes to RequestCallback kind 20.
                subscribe.subscribe(new LanguageConfigSaver(this, language, isPublic, result), new RequestCallback(this, 20));
            } else {
                // The save's consumer (LanguageConfigConsumer) goes on with the next pass or the report.
                saveLanguageText(language, "", isPublic, result);
            }
        } else if (isPublic) {
            // The public version is unchanged, so the private pass starts with the same response.
            syncLanguage(language, result, false);
        } else {
            // The private version is unchanged too, which ends the sync with the report.
            reportLanguage(language);
        }
    }

    /**
     * Shows loading, then posts {"lang": code}. The result goes to CallbackDispatcher kind 6
     * together with the language, and errors go to LanguageConsumer kind 1. Any Throwable from
     * building or subscribing, such as a JSONException from put or a detached view at the check
     * below, is rethrown unchanged.
     */
    public final void reportLanguage(LanguageBean language) {
        try {
            LanguageView languageView = this.view;
            if (languageView != null) {
                languageView.showLoading();
            }

            JSONObject jSONObject = new JSONObject();
            jSONObject.put("lang", language.getCode());

            RequestBody language_json_body = AppUtils.createJsonBody(jSONObject, "jsonObject.toString()",
                    RequestBody.Companion, MediaType.Companion.parse( "application/json; charset=utf-8")
            );

            Observable set_User = BaseObservableKt.configuration(this.authClient.setUser(language_json_body));

            LanguageView languageView2 = this.view;
            Intrinsics.checkNotNull(languageView2);
            ObservableSubscribeProxy subscribe = (ObservableSubscribeProxy) set_User.as(languageView2.bindLifecycle());

            subscribe.subscribe(
                new CallbackDispatcher(this, 6, language),
                new LanguageConsumer(this, 1)
            );
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Logs the language, the text length and the pass, then stores the text through an
     * ObservableCreate around LanguageConfigSaver built from the TextStore. On success
     * LanguageConfigConsumer receives both version preferences, and errors go to PresenterConsumer
     * kind 24. Example: code "de" with empty text on the private pass logs "updateText lang:de,
     * text.length:0, isPublish:false".
     */
    public final void saveLanguageText(LanguageBean language, String text, boolean isPublic, LangConfigResponse result) {
        // Uses the same keys and default as syncLanguage, and both are handed to
        // LanguageConfigConsumer.
        PreferenceDelegate preferenceDelegate = new PreferenceDelegate(language.getCode() + "_language_ver", 0);
        PreferenceDelegate preferenceDelegate2 = new PreferenceDelegate(language.getCode() + "_language_private_ver", 0);

        TextStore textStore = this.logger;
        String code = language.getCode();
        textStore.getClass();
        Intrinsics.checkNotNullParameter(code, "lang");
        Intrinsics.checkNotNullParameter(text, "text");
        Logger log = Logger.instance;
        String tag = (String) textStore.tag;

        StringBuilder sb = new StringBuilder();
        sb.append("updateText lang:");
        sb.append(code);
        sb.append(", text.length:");
        sb.append(text.length());
        sb.append(", isPublish:");
        sb.append(isPublic);
        String string = sb.toString();

        log.getClass();
        Logger.logError(tag, string);

        LanguageConfigSaver languageConfigSaver = new LanguageConfigSaver(isPublic, code, text, textStore);
        Observable e = new ObservableCreate<>(languageConfigSaver).compose(RxScheduler.INSTANCE.Obs_local_io_main());

        LanguageView languageView = this.view;
        // As in the other requests, a detached view throws here instead of subscribing.
        Intrinsics.checkNotNull(languageView);
        ((ObservableSubscribeProxy) e.as(languageView.bindLifecycle())).subscribe(
            new LanguageConfigConsumer(isPublic, result, this, language, preferenceDelegate, preferenceDelegate2),
            new PresenterConsumer(this, 24)
        );
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
