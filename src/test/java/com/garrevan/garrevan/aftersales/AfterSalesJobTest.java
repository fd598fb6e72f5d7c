/*
 * Drives the after-sales page in Robolectric and checks where each of its rows leads. The problems
 * and help rows open a web page whose last loaded URL must be the cloud's API base plus a path.
 * The feedback row opens the feedback page for a logged-in user and the "app_login" action
 * otherwise.
 */
package com.garrevan.garrevan.aftersales;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.standin.CloudScreenTest;
import com.garrevan.garrevan.view.Feedback;
import com.garrevan.garrevan.view.SailedServiceActivity;
import com.garrevan.garrevan.view.WebViewActivity;

import org.junit.Test;

/** The after-sales page (the "me" page's row opens it): common problems, device help and feedback. */
public class AfterSalesJobTest extends CloudScreenTest {

    /**
     * Clicks the given row id, takes the next started page as a WebViewActivity and returns the
     * URL its progress web view loaded last.
     */
    private String pageShown(SailedServiceActivity page, int row) {
        page.findViewById(row).performClick();
        WebViewActivity web = next(page);
        WebView view = web.findViewById(R.id.progressWebView);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void afterSalesOpensProblemsHelpAndFeedback() {
        // Feedback needs a session, so the user logs in before the page is launched.
        logIn();
        SailedServiceActivity page = launch(PageIntents.createIntent(PageIntents.PAGE_SAILED_SERVICE));

        assertEquals(cloud.apiBase() + "/question", pageShown(page, R.id.problem_txt));
        assertEquals(cloud.apiBase() + "/help", pageShown(page, R.id.help_txt));
        page.findViewById(R.id.feedback_txt).performClick();
        Feedback feedback = next(page);
        assertEquals(feedback.getString(R.string.service_feedback),
                ((android.widget.TextView) feedback.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void feedbackWithoutAnAccountOpensLogin() {
        // The test does not log in, so the feedback row starts the "app_login" action instead of
        // the feedback page.
        SailedServiceActivity page = launch(PageIntents.createIntent(PageIntents.PAGE_SAILED_SERVICE));
        page.findViewById(R.id.feedback_txt).performClick();
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("app_login", started.getAction());
    }
}
