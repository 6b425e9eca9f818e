package com.fenmemex.mobilecore.form.controls;

import com.fenmemex.mobilecore.form.TransitionFormFragment;

public class SubmitBehaviour extends TransitionFormBehavior {

    // method runs when the button / element is activated
    @Override
    public void performAction(TransitionFormFragment form) {
        // Only called once the context's form is known to be a TransitionFormFragment.
        form.submit();
    }

}
