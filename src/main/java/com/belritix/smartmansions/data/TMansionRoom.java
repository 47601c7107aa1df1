/*
 * A tour stop read from the shipped JSON and passed between components as a Parcelable. Substops
 * are rooms of the same type, so parceling recurses through CREATOR. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order; a new field has to go at the same
 * place in both.
 */
package com.belritix.smartmansions.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One stop of a tour. Image and audio paths are relative to SmartMansion.getContentStoragePath().
 */
public class TMansionRoom implements Parcelable {
    private String roomNumber;
    private String roomTitle;
    private String imagePath;
    private String audioPath;
    private String floorName;
    private int floorNumber;
    private List<TMansionRoom> substops;
    private String substopText;
    private double roomLatitude;
    private double roomLongitude;
    private String transcript;

    /**
     * The no-argument constructor lets Gson build rooms from the JSON.
     */
    public TMansionRoom() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later value.
     */
    protected TMansionRoom(Parcel in) {
        roomNumber = in.readString();
        roomTitle = in.readString();
        imagePath = in.readString();
        audioPath = in.readString();
        floorName = in.readString();
        floorNumber = in.readInt();
        // Each substop is rebuilt through CREATOR; a null list written by writeTypedList reads
        // back as null, which getSubstops turns into an empty list.
        substops = in.createTypedArrayList(CREATOR);
        substopText = in.readString();
        roomLatitude = in.readDouble();
        roomLongitude = in.readDouble();
        transcript = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomNumber);
        dest.writeString(roomTitle);
        dest.writeString(imagePath);
        dest.writeString(audioPath);
        dest.writeString(floorName);
        dest.writeInt(floorNumber);
        dest.writeTypedList(substops);
        dest.writeString(substopText);
        dest.writeDouble(roomLatitude);
        dest.writeDouble(roomLongitude);
        dest.writeString(transcript);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so 0.
        return 0;
    }

    public static final Creator<TMansionRoom> CREATOR = new Creator<TMansionRoom>() {
        @Override
        public TMansionRoom createFromParcel(Parcel in) {
            return new TMansionRoom(in);
        }

        @Override
        public TMansionRoom[] newArray(int size) {
            return new TMansionRoom[size];
        }
    };

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getFloorName() {
        return floorName;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public List<TMansionRoom> getSubstops() {
        // The empty fallback is new on each call and not stored.
        return substops != null ? substops : new ArrayList<TMansionRoom>();
    }

    public String getSubstopText() {
        return substopText;
    }

    public double getRoomLatitude() {
        return roomLatitude;
    }

    public double getRoomLongitude() {
        return roomLongitude;
    }

    public String getTranscript() {
        return transcript;
    }

    @Override
    public String toString() {
        // Number and title joined by a space, e.g. "12 Library".
        return roomNumber + " " + roomTitle;
    }
}
