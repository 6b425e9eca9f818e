package com.fenmemex.mobilecore.form.usercard;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.fenmemex.mobilecore.client.NetInteract;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the contact card of one user once per dialog (kept across rotation) and hands it to the
 * observer on the main thread. A failed request gives an empty card, which the dialog reports.
 */
public class UserProfileViewModel extends ViewModel {

    /**
     * Contact card of a user, followed by the user's id.
     */
    static final String CONTACT_CARD_URL = "/commonsvc/workcenter/contactCard/";

    private final MutableLiveData<ContactCard> card = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean requested = false;

    public static void observe(Fragment owner, int userId, Observer<ContactCard> observer) {
        UserProfileViewModel model = new ViewModelProvider(owner).get(UserProfileViewModel.class);
        model.load(userId);
        model.card.observe(owner, observer);
    }

    private void load(final int userId) {
        if (requested) {
            return;
        }
        requested = true;
        executor.submit(() -> {
            String response = NetInteract.getInstance()
                    .requestText(CONTACT_CARD_URL + userId, NetInteract.AuthType.SSO);
            card.postValue(ContactCardParser.parse(response));
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        executor.shutdownNow();
    }
}
