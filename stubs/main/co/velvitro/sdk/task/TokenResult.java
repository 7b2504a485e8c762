// Stand-in for the print shop SDK's (co.velvitro) token of a saved design.
package co.velvitro.sdk.task;

public class TokenResult {
    public final String token;

    public TokenResult(String token) {
        this.token = token;
    }
}
