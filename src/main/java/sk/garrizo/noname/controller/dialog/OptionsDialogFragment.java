/*
 * Shows a dialog with a title and up to three option buttons, and reports the chosen option on the
 * default EventBus as an OptionEvent. newInstance stores the title and a copy of the options in
 * the arguments, onCreate reads them back, and onViewCreated fills the buttons by index and
 * records which Button stands for which Option. A click either posts the event at once or, when
 * the option has confirmation text, fades the option buttons out and the yes/no buttons and text
 * in. Yes posts and dismisses, and no fades back to the options.
 */
package sk.garrizo.noname.controller.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sk.garrizo.noname.R;
import sk.garrizo.noname.controller.base.BaseDialogFragment;

public class OptionsDialogFragment extends BaseDialogFragment {
    /**
     * Argument keys for the title and for the serialized option list.
     */
    private static final String TITLE_ARG = "sk.garrizo.noname.TitleArg";
    private static final String OPTIONS_ARG = "sk.garrizo.noname.OptionsArg";

    @Bind(R.id.text_title)
    TextView titleView;
    @Bind(R.id.btn_no)
    Button noButton;
    @Bind(R.id.btn_yes)
    Button yesButton;
    @Bind(R.id.text_confirmation)
    TextView confirmationView;
    @Bind({R.id.btn_option1, R.id.btn_option2, R.id.btn_option3})
    List<Button> optionViews;

    private String title;
    private List<Option> options;
    /**
     * Cleared and refilled in onViewCreated, so a recreated view never keeps stale Button keys; a
     * button with no option has no entry here.
     */
    private final Map<Button, Option> buttonToOption = new HashMap<>();
    /**
     * The last option clicked, kept while the confirmation is shown so onYesClick knows what to
     * post.
     */
    private Option clickedOption = null;

    public static OptionsDialogFragment newInstance(String title, List<Option> options) {
        OptionsDialogFragment f = new OptionsDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_ARG, title);
        // Copied into an ArrayList, which is Serializable, so the arguments hold their own list
        // rather than the caller's.
        args.putSerializable(OPTIONS_ARG, new ArrayList<>(options));
        f.setArguments(args);
        return f;
    }

    public static OptionsDialogFragment newInstance(String title, Option... options) {
        return newInstance(title, Arrays.asList(options));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An absent or null title shows as empty text.
        title = getArguments().getString(TITLE_ARG, "");
        //noinspection unchecked
        options = (List<Option>) getArguments().getSerializable(OPTIONS_ARG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(title);
        // Everything starts hidden, and only the buttons that receive an option are made visible
        // below.
        noButton.setVisibility(View.INVISIBLE);
        yesButton.setVisibility(View.INVISIBLE);
        confirmationView.setVisibility(View.INVISIBLE);
        for (Button optionView : optionViews) {
            optionView.setVisibility(View.INVISIBLE);
        }
        buttonToOption.clear();
        // Pairs by index up to the shorter list: with two options, btn_option1 and btn_option2
        // show and btn_option3 stays invisible; with five, options four and five get no button.
        for (int i = 0; i < Math.min(options.size(), optionViews.size()); i++) {
            Option option = options.get(i);
            Button button = optionViews.get(i);
            buttonToOption.put(button, option);
            button.setText(option.getName());
            button.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.btn_option1, R.id.btn_option2, R.id.btn_option3})
    public void onOptionClick(Button view) {
        Option option = buttonToOption.get(view);
        // A button with no mapped option does nothing.
        if (option == null)
            return;
        clickedOption = option;
        // hasConfirmation is false for null or empty text, and in that case the option is
        // confirmed immediately through onYesClick.
        if (option.hasConfirmation()) {
            confirmationView.setText(option.getConfirmation());
            setConfirmationVisible(true);
        } else {
            onYesClick();
        }
    }

    @OnClick(R.id.btn_yes)
    public void onYesClick() {
        // With no option picked, nothing is posted but the dialog still closes.
        if (clickedOption != null) {
            EventBus.getDefault().post(new OptionEvent(clickedOption));
        }
        dismiss();
    }

    @OnClick(R.id.btn_no)
    public void onNoClick() {
        // Only fades the confirmation away; clickedOption keeps its value until the next option
        // click overwrites it.
        setConfirmationVisible(false);
    }

    /**
     * Animates the yes/no buttons and confirmation text one way and the mapped option buttons the
     * other way. For example, visible=true fades the options out and leaves them INVISIBLE, while
     * the yes/no buttons and text fade in and stay VISIBLE. Unmapped option slots are never
     * animated, so they stay hidden.
     */
    private void setConfirmationVisible(boolean visible) {
        int buttonAnim;
        int confirmAnim;
        if (visible) {
            buttonAnim = R.anim.fade_out;
            confirmAnim = R.anim.fade_in;
        } else {
            buttonAnim = R.anim.fade_in;
            confirmAnim = R.anim.fade_out;
        }
        startAnimation(confirmAnim, this.noButton, !visible);
        startAnimation(confirmAnim, this.yesButton, !visible);
        startAnimation(confirmAnim, this.confirmationView, !visible);
        for (Button view : this.buttonToOption.keySet()) {
            startAnimation(buttonAnim, view, visible);
        }
    }

    /**
     * Each run gets a fresh listener that sets the view's final visibility when the fade ends.
     */
    private void startAnimation(int resource, View view, boolean hide) {
        Animation anim = AnimationUtils.loadAnimation(getContext(), resource);
        anim.setAnimationListener(new FadeAnimationAdapter(view, hide));
        view.startAnimation(anim);
    }

    private static class FadeAnimationAdapter implements Animation.AnimationListener {
        private final View view;
        private final boolean hideOnEnd;

        public FadeAnimationAdapter(View view, boolean hideOnEnd) {
            this.view = view;
            this.hideOnEnd = hideOnEnd;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Made visible first so that a fade-in on a hidden view can be seen.
            this.view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // A view animation does not change visibility by itself, so the end state is set here.
            this.view.setVisibility(this.hideOnEnd ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Serializable so the whole list can travel in the fragment arguments, which is also why the
     * payload must be Serializable.
     */
    public static class Option implements Serializable {
        private final int id;
        private final String name;
        private final String confirmation;
        private final Serializable object;

        public Option(int id, String name, String confirmation, Serializable object) {
            this.id = id;
            this.name = name;
            this.confirmation = confirmation;
            this.object = object;
        }

        public boolean hasConfirmation() {
            return confirmation != null && !confirmation.isEmpty();
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getConfirmation() {
            return confirmation;
        }

        public Serializable getObject() {
            return object;
        }

        /**
         * Returns null instead of throwing when the payload is of another type, and also when it
         * is null.
         */
        public <T extends Serializable> T getObject(Class<T> clazz) {
            try {
                return clazz.cast(this.object);
            } catch (ClassCastException ignored) {
                return null;
            }
        }
    }

    /**
     * Posted on the default EventBus when an option is confirmed.
     */
    public static class OptionEvent {
        private final Option option;

        public OptionEvent(Option option) {
            this.option = option;
        }

        public Option getOption() {
            return option;
        }
    }
}
