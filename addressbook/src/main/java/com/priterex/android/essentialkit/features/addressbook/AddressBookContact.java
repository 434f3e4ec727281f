/*
 * Holds one contact as read by AddressBook, filled in through the nested Builder. AddressBook
 * creates one Builder per contact, sets the names and the photo, appends phone and email strings
 * as provider rows arrive, and calls build once all rows are read. The getters expose the lists
 * only as new arrays.
 */
package com.priterex.android.essentialkit.features.addressbook;

import android.content.Context;
import android.net.Uri;

import com.priterex.android.essentialkit.common.Asset;

import java.util.ArrayList;

public class AddressBookContact {

    private String displayName = "";
    private String familyName = "";
    private String givenName = "";
    private Asset  profilePicture;
    private ArrayList<String> emailList = new ArrayList<>();
    private ArrayList<String> phoneList = new ArrayList<>();

    /**
     * Copies references, including the builder's list objects, so a contact and its builder share
     * the same phone and email lists.
     */
    private AddressBookContact(Builder builder) {
        displayName     = builder.displayName;
        familyName      = builder.familyName;
        givenName       = builder.givenName;
        phoneList       = builder.phoneList;
        profilePicture  = builder.profilePicture;
        emailList       = builder.emailList;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Builds a new array on each call, in insertion order and with duplicates kept, so callers
     * cannot alter the stored list through it.
     */
    public String []getPhoneNumbers() {
        return phoneList.toArray(new String[phoneList.size()]);
    }

    public String []getEmailAddresses() {
        return emailList.toArray(new String[emailList.size()]);
    }

    public Asset getProfilePicture() {
        return profilePicture;
    }


    public static class Builder {
        /**
         * Empty-string defaults make unset names read as "" rather than null.
         */
        private String displayName = "";
        private String familyName = "";
        private String givenName = "";
        private Asset  profilePicture;
        private ArrayList<String> phoneList = new ArrayList<>();
        private ArrayList<String> emailList = new ArrayList<>();
        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }
        public Builder familyName(String familyName) {
            this.familyName = familyName;
            return this;
        }
        public Builder givenName(String givenName) {
            // Unlike the other name setters, null is turned into "" here; displayName and
            // familyName store whatever they are given.
            this.givenName = (givenName == null) ? "" : givenName;
            return this;
        }
        public Builder addPhoneNumber(String eachPhoneNumber, int type) {
            // Numbers are appended in call order; duplicates and nulls are kept.
            phoneList.add(eachPhoneNumber);
            return this;
        }
        public Builder addEmail(String eachEmailAddress, int type) {
                    emailList.add(eachEmailAddress);
                    return this;
                }
        public Builder photo(Context context, Uri pictureUri) {
            // Wraps the URI in an Asset built with the given context; a later call replaces the
            // earlier picture.
            profilePicture = new Asset.Builder(context)
                    .withUri(pictureUri)
                    .build();
            return this;
        }
        public AddressBookContact build() {
            return new AddressBookContact(this);
        }
    }
}
