/*
 * On API 30 and above, every activity is drawn edge to edge as it is created, and its content view
 * is padded by the system bar and display cutout insets. onCreate registers lifecycle callbacks,
 * and only onActivityCreated does work. Both helper methods swallow every exception, so inset
 * handling cannot stop an activity from starting.
 */
package com.allario.garagedoor;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainApplication extends Application {
    /**
     * Applies edge-to-edge insets handling for API 30 and above
     */
    private void applyEdgeToEdge(Activity activity) {
        try {
            // This repeats the onCreate version check, because setDecorFitsSystemWindows needs API
            // 30.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return;
            }
            
            Window window = activity.getWindow();
            if (window == null) {
                return;
            }
            
            // Lets content draw under the system bars, which is why the padding below is needed.
            window.setDecorFitsSystemWindows(false);
            
            View decorView = window.getDecorView();
            if (decorView == null) {
                return;
            }
            
            // Find the root content view
            View rootView = decorView.findViewById(android.R.id.content);
            if (rootView == null) {
                return;
            }
            
            // The listener pads the content view each time insets are dispatched, e.g. after
            // rotation.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                return applyWindowInsets(v, windowInsets);
            });
        } catch (Exception e) {
            // Ignore errors, don't crash
        }
    }
    
    /**
     * Applies padding to view based on window insets
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        try {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            
            // Replaces any padding the content view already had.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            
            // Consuming the insets stops them reaching child views, so the bars are padded once
            // and not again below. A failure consumes them too.
            return WindowInsetsCompat.CONSUMED;
        } catch (Exception e) {
            return WindowInsetsCompat.CONSUMED;
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Apply to all activities when they are created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
                    applyEdgeToEdge(activity);
                }
                
                @Override
                public void onActivityStarted(Activity activity) {}
                
                @Override
                public void onActivityResumed(Activity activity) {}
                
                @Override
                public void onActivityPaused(Activity activity) {}
                
                @Override
                public void onActivityStopped(Activity activity) {}
                
                @Override
                public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {}
                
                @Override
                public void onActivityDestroyed(Activity activity) {}
            });
        }
    }
}
