/*
 * Groups the result codes reported to each sharing feature's listener and the apps
 * SocialShareComposer can target; each launch callback picks Cancelled, Sent or Done, or Unknown.
 */
package com.priterex.android.essentialkit.features.sharingservices;

public class Enums
{
    public enum ShareSheetResult
    {
        Cancelled,
        Done,
        Unknown
    }

    public enum MessageComposerResult
    {
        Cancelled,
        Sent,
        Unknown
    }

    public enum MailComposerResult
    {
        Cancelled,
        Sent,
        Unknown
    }

    public enum SocialShareComposerType
    {
        None,
        Facebook,
        Twitter,
        Instagram,
        Whatsapp
    }


    public enum SocialShareComposerResult
    {
        Cancelled,
        Done,
        Unavailable,
        Unknown
    }
}
