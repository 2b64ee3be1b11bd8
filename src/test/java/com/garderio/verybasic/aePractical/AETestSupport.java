/*
 * Logs in with all three section flags set, taps the main menu's A&E button, checks that the
 * started intent targets AEPracticalMenuActivity, and returns that menu built from the intent.
 */
package com.garderio.verybasic.aePractical;

import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.garderio.verybasic.MenuActivity;

import org.robolectric.Robolectric;

/** Behind the login with the A&E flag set: the menu's A&E button opens the A&E menu. */
final class AETestSupport {
    private AETestSupport() {
    }

    static AEPracticalMenuActivity openAeMenu(String user) throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, startLoggedIn(user, true, true, true)).setup().get();
        menu.aePracticalButton.performClick();
        Intent next = nextStarted(menu);
        assertEquals(AEPracticalMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AEPracticalMenuActivity.class, next).setup().get();
    }
}
