// Stand-in for the posting SDK's start-up thread (outside code). The stand-in SDK has nothing to
// wait for at start-up, so the thread ends at once and the exporter's join goes on.
package threads;

import cloud.AuthConfig;

public final class PollThread extends Thread {

    public final int seconds;
    public final AuthConfig.Listener listener;

    public PollThread(int seconds, AuthConfig.Listener listener) {
        this.seconds = seconds;
        this.listener = listener;
    }

    @Override
    public void run() {
    }
}
