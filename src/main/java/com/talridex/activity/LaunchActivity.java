package com.talridex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talridex.graphics.BrowserGraphics;
import com.talridex.view.WindowView;

/**
 * The start of the engine. <br>
 * Shows the engine's WindowView in a view container, loads the engine <br>
 * and launches the module the intent names (extras "dirName", "moduleName", <br>
 * "scriptEnable", "isDebug", "isLandscape"), by default "main" in the files folder.
 */
public class LaunchActivity extends Activity {
    /** The engine's native library: libtalridex.so */
    private static final String ENGINE_LIBRARY = "talridex";
    private static final String DEFAULT_MODULE = "main";

    private static LaunchActivity instance;

    private FrameLayout viewContainer;
    private WindowView windowView;

    /**
     * Get the running LaunchActivity
     *
     * @return The LaunchActivity created last.
     */
    public static LaunchActivity getInstance() {
        return instance;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        viewContainer = new FrameLayout(this);
        windowView = new WindowView(this);
        windowView.setBrowserGraphics(new BrowserGraphics(windowView));
        viewContainer.addView(windowView);
        setContentView(viewContainer);
        windowView.requestFocus();

        System.loadLibrary(ENGINE_LIBRARY);
        Intent intent = getIntent();
        String dirName = intent.getStringExtra("dirName");
        if (dirName == null) {
            dirName = getFilesDir().getPath();
        }
        String moduleName = intent.getStringExtra("moduleName");
        if (moduleName == null) {
            moduleName = DEFAULT_MODULE;
        }
        boolean isLandscape = intent.getBooleanExtra("isLandscape",
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        WindowView.launcher(dirName, moduleName, intent.getBooleanExtra("scriptEnable", false),
                intent.getBooleanExtra("isDebug", false), isLandscape);
    }

    protected void onDestroy() {
        windowView.recyle();
        super.onDestroy();
    }

    /**
     * Get the container of the engine's views
     *
     * @return The ViewGroup holding the WindowView and the views the engine adds.
     */
    public ViewGroup getViewContainer() {
        return viewContainer;
    }

    /**
     * Get a view of the engine by name
     *
     * @param name The name of the view: "WindowView".
     * @return The view, or null for an unknown name.
     */
    public View getView(String name) {
        if ("WindowView".equals(name)) {
            return windowView;
        }
        return null;
    }
}
