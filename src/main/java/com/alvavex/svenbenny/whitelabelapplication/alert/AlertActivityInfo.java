package com.alvavex.svenbenny.whitelabelapplication.alert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data object for {@link AlertActivity}.
 */
public class AlertActivityInfo implements Parcelable {
    private int titleResId;
    private int messageResId;
    private int positiveButtonResId;
    private int negativeButtonResId;
    private Bundle extras;

    private AlertActivityInfo() {}

    private AlertActivityInfo(Parcel p) {
        readFromParcel(p);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleResId);
        dest.writeInt(messageResId);
        dest.writeInt(positiveButtonResId);
        dest.writeInt(negativeButtonResId);
        dest.writeBundle(extras);
    }

    /**
     * Retrieves the values from a parcel.
     */
    private void readFromParcel(Parcel in) {
        titleResId = in.readInt();
        messageResId = in.readInt();
        positiveButtonResId = in.readInt();
        negativeButtonResId = in.readInt();
        extras = in.readBundle();
    }

    /**
     * Gets the resource id of the title.
     * @return Value of @{link titleResId}.
     */
    public int getTitleResId() {
        return titleResId;
    }

    /**
     * Gets the resource id of the message.
     * @return Value of @{link messageResId}.
     */
    public int getMessageResId() {
        return messageResId;
    }

    /**
     * Gets the resource id of the positive button's text.
     * @return Value of @{link positiveButtonResId}.
     */
    public int getPositiveButtonResId() {
        return positiveButtonResId;
    }

    /**
     * Gets the resource id of the negative button's text.
     * @return Value of @{link negativeButtonResId}.
     */
    public int getNegativeButtonResId() {
        return negativeButtonResId;
    }

    /**
     * Gets an extra Parcelable.
     * @param key Key of the Parcelable.
     * @return The Parcelable or null if not set.
     */
    public <T extends Parcelable> T getParcelableExtra(String key, ClassLoader loader) {
        extras.setClassLoader(loader);
        return extras.getParcelable(key);
    }

    public static final Creator<AlertActivityInfo> CREATOR = new Creator<AlertActivityInfo>() {
        @Override
        public AlertActivityInfo createFromParcel(Parcel p) {
            return new AlertActivityInfo(p);
        }

        @Override
        public AlertActivityInfo[] newArray(int size) {
            return new AlertActivityInfo[size];
        }
    };

    /**
     * Builder for AlertActivityInfo
     */
    public static class Builder {
        private int titleResId;
        private int messageResId;
        private int positiveButtonResId;
        private int negativeButtonResId;
        private Bundle extras = new Bundle();

        public Builder() { }

        /**
         * Sets the resource id for the title.
         * @return {@link Builder} - for chained calls.
         */
        public Builder setTitleResId(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }

        /**
         * Sets the resource id of the message.
         * @return {@link Builder} - for chained calls.
         */
        public Builder setMessageResId(int messageResId) {
            this.messageResId = messageResId;
            return this;
        }

        /**
         * Sets the resource id of the positive button's text.
         * @return {@link Builder} - for chained calls.
         */
        public Builder setPositiveButtonResId(int positiveButtonResId) {
            this.positiveButtonResId = positiveButtonResId;
            return this;
        }

        /**
         * Sets the resource id of the negative button's text.
         * @return {@link Builder} - for chained calls.
         */
        public Builder setNegativeButtonResId(int negativeButtonResId) {
            this.negativeButtonResId = negativeButtonResId;
            return this;
        }

        /**
         * Adds a Parcelable to the extras.
         * @param key String identifier.
         * @param parcelable The object to add.
         * @return {@link Builder} - for chained calls.
         */
        public Builder putParcelable(String key, Parcelable parcelable) {
            this.extras.putParcelable(key, parcelable);
            return this;
        }

        /**
         * Builds an AlertActivityInfo instance.
         * @return An instance of {@link AlertActivityInfo}
         */
        public AlertActivityInfo build() {
            AlertActivityInfo alert = new AlertActivityInfo();

            alert.titleResId = this.titleResId;
            alert.messageResId = this.messageResId;
            alert.positiveButtonResId = this.positiveButtonResId;
            alert.negativeButtonResId = this.negativeButtonResId;
            alert.extras = this.extras;

            return alert;
        }

        /**
         * Shows an alert msg using the supplied activity class (should extend {@link AlertActivity})
         */
        public void show(Context context, final Class<? extends AlertActivity> activityClass) {

            Intent alertIntent = new Intent(context.getApplicationContext(), activityClass);
            alertIntent.putExtra(AlertActivity.EXTRA_ALERT_INFO, build());
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(alertIntent);
        }
    }
}
