/*
 * A plain mutable holder of four tag strings, each null until assigned.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Tags read from a track's file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
