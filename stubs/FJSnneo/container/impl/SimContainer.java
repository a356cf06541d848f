/* Stand-in for the FJSnneo plugin container that hosts the anti-cheat library: see NetStream. */
package FJSnneo.container.impl;

import android.content.Context;

import FJSnneo.skeleton.NetStream;

public class SimContainer {
    private NetStream netStream = new NetStream();

    public SimContainer(Context context, ClassLoader classLoader) {
    }

    public NetStream getNetStream() {
        return netStream;
    }

    public void clean() {
        netStream = null;
    }
}
