/*
 * Contract for applying a Profile as an audio effect: start one by object or by id, stop it, read
 * or update its PetralexOptions, switch the mic, and observe a Boolean active-profile flag through
 * a lifecycle-bound Observer.
 */
package com.jalbevex.listeningdevice.media.interfaces;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.jalbevex.listeningdevice.models.profile.Profile;
import com.evnovio.petralex.PetralexOptions;

public interface IDectoneEffect {
    boolean startProfile(Profile profile);
    boolean startProfile(String petralexAudioProfileId);
    boolean stopProfile();
    boolean isEffectApplied();
    Profile getCurrentProfile();
    PetralexOptions getPetralexOpts();
    void updatePetralexOpts(PetralexOptions options);
    boolean changeMic(boolean turnOn);
    void setObserverActiveProfile(LifecycleOwner observer, Observer<Boolean> callback);
    void removeObserverActiveProfile(Observer<Boolean> callback);
}
