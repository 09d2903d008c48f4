/*
 * Opens the sign-up page from the drawer as a returning user and checks that it shows only the
 * sign-up step, that it follows the Google flag through refreshSignupAdapter, and that Skip
 * returns to the tabbed home with the drawer unlocked and the header visible.
 */
package com.garrivia.chineserecipes;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.garrivia.chineserecipes.categories.OnboardingFragment;
import com.garrivia.chineserecipes.categories.TabbedFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignUpLaterTest extends AppHost {
    @Test
    public void drawerItemShowsOnlyTheSignUpPageAndSkipGoesBack() throws Exception {
        returningUser();
        start();
        activity.drawerLayout.openDrawer(GravityCompat.START);
        settle();
        tap("Sign up");
        OnboardingFragment signUp = (OnboardingFragment) current();
        assertTrue(signUp.fromSignUp);
        // One page in the pager and no onboard request: this entry does not load the onboarding
        // pages.
        assertEquals(1, signUp.viewPager.getAdapter().getCount());
        assertEquals(0, requests("type=onboard"));
        String shown = texts();
        assertTrue(shown, shown.contains("Continue with Facebook") && shown.contains("Continue with Google"));
        assertFalse(shown, shown.contains("Get started"));

        tap("Continue with Google");
        assertTrue(texts(), texts().contains("Sign-in is not available here"));
        // The flag is set by hand and the adapter rebuilt, since the sign-in itself does not
        // complete here; the Google button must then disappear.
        activity.appHelper.googleLoggedIn = true;
        signUp.refreshSignupAdapter();
        settle();
        assertFalse(texts().contains("Continue with Google"));
        // Log out must clear the flag, show the drawer's sign-in item again and bring back both
        // buttons.
        tap("Log out");
        assertFalse(activity.appHelper.googleLoggedIn);
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_signin).isVisible());
        assertTrue(texts(), texts().contains("Continue with Google") && texts().contains("Continue with Facebook"));

        tap("Skip");
        assertTrue(current() instanceof TabbedFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertEquals(View.VISIBLE, activity.headerView.getVisibility());
    }
}
