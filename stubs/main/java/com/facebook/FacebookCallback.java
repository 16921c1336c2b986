// Stand-in for the Facebook SDK (not Facebook's code): receives the outcome of a login, share or request dialog.
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
