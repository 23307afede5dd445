/*
 * Asks a yes/no question whose text comes from a string resource id and which carries a
 * Serializable payload. The id and the payload travel in the fragment arguments, are read back in
 * onCreate, and the message is set once the view exists. Yes posts a YesEvent with the payload on
 * the default EventBus and then dismisses; no only dismisses and posts nothing.
 */
package sk.garrizo.noname.controller.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.Bind;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseDialogFragment;

public class QuestionDialogFragment extends BaseDialogFragment {
    private static final String MESSAGE_ID_ARG = "sk.garrizo.noname.MessageIdArg";
    private static final String OBJECT_ARG = "sk.garrizo.noname.ObjectArg";
    @Bind(R.id.text_message)
    TextView messageView;
    private Serializable questionObject;
    private int messageId;

    public static QuestionDialogFragment newInstance(int messageId, Serializable questionObject) {
        QuestionDialogFragment f = new QuestionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(OBJECT_ARG, questionObject);
        args.putInt(MESSAGE_ID_ARG, messageId);
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the dialog and shows it under a fixed tag in one call.
     */
    public static void showDialog(FragmentManager fm, int messageId, Serializable questionObject) {
        QuestionDialogFragment dialog = QuestionDialogFragment.newInstance(messageId, questionObject);
        dialog.show(fm, "sk.garrizo.noname.QuestionDialogFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing id and is a value no resource id takes; onViewCreated then leaves the
        // layout's own text in place.
        this.messageId = getArguments().getInt(MESSAGE_ID_ARG, -1);
        this.questionObject = getArguments().getSerializable(OBJECT_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_question, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.messageId >= 0) {
            this.messageView.setText(this.messageId);
        }
    }

    @OnClick(R.id.btn_yes)
    public void onOkClick() {
        EventBus.getDefault().post(new YesEvent(this.questionObject));
        dismiss();
    }

    @OnClick(R.id.btn_no)
    public void onNoClick() {
        dismiss();
    }

    /**
     * Hands the payload back unchanged, so a subscriber can tell which question was answered.
     */
    public static class YesEvent {
        private final Serializable questionObject;

        public YesEvent(Serializable questionObject) {
            this.questionObject = questionObject;
        }

        public Serializable getQuestionObject() {
            return questionObject;
        }

        /**
         * Returns null instead of throwing a ClassCastException when the payload is of another
         * type or is null.
         */
        public <T extends Serializable> T getQuestionObject(Class<T> clazz) {
            try {
                return clazz.cast(this.questionObject);
            } catch (ClassCastException ignored) {
                return null;
            }
        }
    }
}
