// Stand-in for the print shop SDK's shrunk analytics usage flags (co.velvitro.sdk.b.a.a).
package co.velvitro.sdk.b.a.a;

public enum ai {
    CONSTRUCT_TRANSACTION
}
