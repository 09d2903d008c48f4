// Stand-in for the Facebook SDK's LoginButton: a plain Button that keeps its read permissions; no sign-in
// service here, so a click only says so (a toast) and nobody is signed in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // Only a toast, unlike the SDK's button, which starts the Facebook login flow.
        Toast.makeText(getContext(), "Facebook sign-in is not available here", Toast.LENGTH_SHORT).show();
        return handled;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = new ArrayList<String>(Arrays.asList(permissions));
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<String>(permissions);
    }

    public List<String> getReadPermissions() {
        return readPermissions;
    }
}
