// Stand-in for the print shop SDK's (co.velvitro) listener of the help dialog.
package co.velvitro.sdk.fragment;

public interface HelpListener {
    void onHelpOptionSelected(int which);
}
