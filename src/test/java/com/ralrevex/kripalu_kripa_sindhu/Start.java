/*
 * Prints the registered channels and the reply to one getIntent call; with no assertions, the test
 * fails only if setup or the call throws.
 */
package com.ralrevex.kripalu_kripa_sindhu;

import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does (mvn test -Dtest=Start): the Application, then MainActivity with
 * its launch intent. It takes the Dart side's part only to ask "getIntent" and print the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // started before its engine is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        System.out.println("channels: " + messenger.channels());
        // Prints null if the handler never calls success before it returns; an unset channel, an
        // error or notImplemented throws instead.
        System.out.println("getIntent: " + messenger.send("com.bg.kks.main_activity", "getIntent", null));
    }
}
