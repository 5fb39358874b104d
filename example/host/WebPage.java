package host;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page of the example host. It takes each answer that JSUtil hands to its webview, keeps it
 * and prints it: callback id, status, keepCallback and the JSON.
 */
public class WebPage implements IWebview {
    private final Activity activity;
    public final List<JSONObject> answers = new ArrayList<>();

    public WebPage(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void evalJS(String script) {
        try {
            JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            answers.add(answer);
            System.out.println(answer.getString("callbackId") + " status=" + answer.getInt("status")
                    + " keepCallback=" + answer.getBoolean("keepCallback") + " " + answer.opt("message"));
        } catch (JSONException e) {
            throw new IllegalStateException(script, e);
        }
    }

    /** The message of the latest answer. */
    public JSONObject last() {
        return answers.get(answers.size() - 1).optJSONObject("message");
    }
}
