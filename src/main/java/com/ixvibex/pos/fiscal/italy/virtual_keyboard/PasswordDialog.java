/*
 * Builds an AlertDialog around the dialog_password layout and hands the outcome to the host
 * context. onAttach must run first so that listener is set. OK passes the EditText's current text
 * and Cancel reports the abort. The dialog checks nothing itself, and what the password unlocks is
 * left to the listener.
 */
package com.ixvibex.pos.fiscal.italy.virtual_keyboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixvibex.pos.fiscal.italy.R;

/**
 * Chiede la password delle impostazioni. L'activity che lo mostra implementa
 * PasswordDialogListener e riceve la password inserita o l'annullamento.
 */
public class PasswordDialog extends DialogFragment {

    public interface PasswordDialogListener {
        void onPasswordConfirmationClick(DialogFragment dialogFragment, String password);

        void onPasswordAbortClick(DialogFragment dialogFragment);
    }

    private PasswordDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // PasswordDialogListener, so a wrong host fails at attach time rather than on a button
        // press.
        listener = (PasswordDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // The parent is null because AlertDialog attaches the view itself through setView.
        View view = inflater.inflate(R.layout.dialog_password, null);
        final EditText password = view.findViewById(R.id.password);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.password_dialog_title)
                .setView(view)
                .setPositiveButton(com.ixvibex.core.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is read at click time, so an empty field arrives as an empty
                        // string.
                        listener.onPasswordConfirmationClick(PasswordDialog.this, password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onPasswordAbortClick(PasswordDialog.this);
                    }
                });
        return builder.create();
    }
}
