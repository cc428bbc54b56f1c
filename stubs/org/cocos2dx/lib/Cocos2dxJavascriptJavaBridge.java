/*
 * Stand-in for the Cocos2d-x engine's Java-to-JavaScript bridge. The real evalString runs the script in
 * the game's JavaScript; this one keeps each script it is handed, in order, and prints it: that is what
 * the game's JavaScript would receive.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    public static int evalString(String script) {
        scripts.add(script);
        System.out.println("evalString: " + script);
        return 0;
    }
}
