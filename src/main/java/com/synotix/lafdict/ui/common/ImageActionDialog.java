/*
 * Shows a five-item action list for an image and turns the tapped position into an ImageAction for
 * a listener. The caller sets the star state with setImageStar before showing, which stores it in
 * the arguments. onCreateDialog reads that flag to pick the first label, and the click listener
 * maps positions 0 to 4 to ToggleStar, Inform, Share, Comment and SpeakWord, in that order.
 */
package com.synotix.lafdict.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;

public class ImageActionDialog extends DialogFragment {

    /**
     * Receives the chosen action; while no listener is set, a tap on an item does nothing.
     */
    public interface ActionListener{
        void onAction(ImageAction imageAction);
    }

    /**
     * Held as a plain field, not in the arguments, so a dialog the framework recreates from saved
     * state starts with no listener and ignores taps.
     */
    private ActionListener actionListener;

    public ActionListener getActionListener() {
        return actionListener;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Static and holding the dialog weakly, so the item list does not keep a dismissed dialog
     * alive; the listener is read at tap time, so one set after the dialog is built still gets the
     * call.
     */
    private static class DialogActionOnClickListener implements DialogInterface.OnClickListener{

        private final WeakReference<ImageActionDialog> self;

        private DialogActionOnClickListener(ImageActionDialog self) {
            this.self = new WeakReference<>(self);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(self.get() == null){
                return;
            }
            if(self.get().actionListener == null){
                return;
            }
            ActionListener actionListener = self.get().actionListener;
            // Positions follow the order of the actions array in onCreateDialog, so changing that
            // array means changing these cases; any other position is ignored.
            switch (which){
                case 0:
                    actionListener.onAction(ImageAction.ToggleStar);
                    break;
                case 1:
                    actionListener.onAction(ImageAction.Inform);
                    break;
                case 2:
                    actionListener.onAction(ImageAction.Share);
                    break;
                case 3:
                    actionListener.onAction(ImageAction.Comment);
                    break;
                case 4:
                    actionListener.onAction(ImageAction.SpeakWord);
                    break;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Without an activity there is no context for the builder, so the base dialog is returned
        // with no items.
        if(activity == null){
            return super.onCreateDialog(savedInstanceState);
        }
        Bundle args = getArguments();
        boolean starByMe;
        // Missing arguments mean setImageStar was never called, and the image counts as not
        // starred.
        if(args == null){
            starByMe = false;
        } else {
            starByMe = args.getBoolean("star_by_me");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请选择操作");
        String[] actions;
        // Only the first label changes with the star state; both arrays keep five items in the
        // same order as the switch in DialogActionOnClickListener.
        if(starByMe){
            actions = new String[] {"取消赞", "举报", "分享", "评论", "真人发音"};
        } else {
            actions = new String[] {"赞一下", "举报", "分享", "评论", "真人发音"};
        }
        builder.setItems(actions, new DialogActionOnClickListener(this));
        return builder.create();
    }

    /**
     * Replaces the whole arguments bundle; call it before showing, because onCreateDialog reads
     * the flag when the dialog is built.
     */
    public void setImageStar(boolean value){
        Bundle args = new Bundle();
        args.putBoolean("star_by_me", value);
        this.setArguments(args);
    }
}
