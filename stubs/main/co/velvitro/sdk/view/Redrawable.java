// Stand-in for the print shop SDK's (co.velvitro) callback of a view whose child changed.
package co.velvitro.sdk.view;

public interface Redrawable {
    void redraw();
}
