/*
 * Lists three support entries: the common-problem and help entries open the in-app web page with a
 * path from resources appended to ServerEnvironment.apiBaseUrl, and the feedback entry opens the
 * feedback page when UserSession.hasPassword() is true, otherwise the login page.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.view.View;

import com.garrevan.base.define.ServerEnvironment;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.PageIntents;
import com.garrevan.garrevan.helper.UserSession;

public class SailedServiceActivity extends BaseActivity implements View.OnClickListener {
    private View problemView;
    private View feedbackView;
    private View helpView;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_sailed_service);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        problemView = findViewById(R.id.problem_txt);
        feedbackView = findViewById(R.id.feedback_txt);
        helpView=findViewById(R.id.help_txt);
    }

    @Override
    protected void setListener() {
        problemView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        helpView.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.sailed_service);
     
    }
    

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.problem_txt) {
            Intent intent = PageIntents.createIntent("app_web");
            // The resource holds only the part after the base, so the full address is base URL
            // plus that string.
            intent.putExtra("url", ServerEnvironment.apiBaseUrl + this.getString(R.string.url_question));
            intent.putExtra("title", this.getString(R.string.common_problem));
            startActivity(intent);
        } else if (id == R.id.feedback_txt) {
            // Users without a password are sent to login instead of feedback.
            if (UserSession.hasPassword()) {
                startActivity(PageIntents.createIntent("app_feedback"));
            } else {
                startActivity(PageIntents.createIntent("app_login"));
            }

        } else if (id == R.id.help_txt) {
         
            Intent intent1 = PageIntents.createIntent("app_web");
            intent1.putExtra("url", ServerEnvironment.apiBaseUrl + this.getString(R.string.url_help));
            intent1.putExtra("title", this.getString(R.string.device_help));
            startActivity(intent1);
        }
    }

}
