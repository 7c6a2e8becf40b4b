package com.tencent.rtmp;

/** Stand-in for the Tencent media SDK's bitrate entry of a stream (a media engine): plain data. */
public class TXBitrateItem {
    public int index;
    public int width;
    public int height;
    public int bitrate;
}
