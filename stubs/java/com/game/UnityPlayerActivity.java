// Stand-in for Unity's player activity: the game engine is not part of this project and is not
// rebuilt here. It shows one solid placeholder where the game would run.
package com.game;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        setContentView(placeholder);
    }
}
