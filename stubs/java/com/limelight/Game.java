// Stand-in for Moonlight's com.limelight.Game (the streaming activity). It streams nothing, so it
// never reports an active streaming session; it records that the activity is open so that callers
// can finish it.
package com.limelight;

import android.app.Activity;
import android.os.Bundle;

public class Game extends Activity {
    private static volatile Game active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = this;
    }

    @Override
    protected void onDestroy() {
        if (active == this) {
            active = null;
        }
        super.onDestroy();
    }

    public static boolean hasActiveStreamingSession() {
        return false;
    }

    public static void finishActiveSession() {
        Game game = active;
        if (game != null) {
            game.runOnUiThread(game::finish);
        }
    }
}
