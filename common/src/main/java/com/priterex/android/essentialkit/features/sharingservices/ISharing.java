package com.priterex.android.essentialkit.features.sharingservices;

/**
 * Sharing interfaces
 */
public interface ISharing
{
    /**
     * Share sheet result callback interface
     */
    public interface IShareSheetListener
    {
        void onAction(Enums.ShareSheetResult result);
    }

    /**
     * Mail composer result callback interface
     */
    public interface IMailComposerListener
    {
        void onAction(Enums.MailComposerResult result);
    }

    /**
     * Message composer result callback interface
     */
    public interface IMessageComposerListener
    {
        void onAction(Enums.MessageComposerResult result);
    }

    /**
     * Social share composer result callback interface
     */
    public interface ISocialShareComposerListener
    {
        void onAction(Enums.SocialShareComposerResult result);
    }
}
