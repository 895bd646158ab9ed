/*
 * Plain stand-in for react-native-code-push's CodePushNotInitializedException, not the library:
 * thrown by the CodePush stand-in when its bundle file is asked for before any instance exists.
 */
package com.microsoft.codepush.react;

public class CodePushNotInitializedException extends RuntimeException {
    public CodePushNotInitializedException(String message) {
        super(message);
    }
}
