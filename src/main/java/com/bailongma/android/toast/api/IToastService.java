/*
 * Shows a short text message; ToastService shows it as a Toast.
 */
package com.bailongma.android.toast.api;

public interface IToastService {

    void showToast(String message);
}
