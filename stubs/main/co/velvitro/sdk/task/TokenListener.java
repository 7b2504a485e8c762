// Stand-in for the print shop SDK's (co.velvitro) listener of a saved design's token.
package co.velvitro.sdk.task;

public interface TokenListener {
    void onTokenReceived(TokenResult result);
}
