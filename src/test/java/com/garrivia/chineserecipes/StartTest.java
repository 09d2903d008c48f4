/*
 * Starts the app with no stored preferences and expects the language picker, filled from a single
 * isLang request, to list the English, Chinese and Spanish names the backend returns.
 */
package com.garrivia.chineserecipes;

import com.garrivia.chineserecipes.categories.LanguageFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHost {
    @Test
    public void firstStartListsTheBackendsLanguages() throws Exception {
        start();
        assertTrue(current() instanceof LanguageFragment);
        assertEquals(1, requests("type=isLang"));
        String shown = texts();
        assertTrue(shown, shown.contains("English") && shown.contains("中文") && shown.contains("Español"));
    }
}
