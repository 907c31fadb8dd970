/*
 * Stand-in for the face verification SDK (com.dtf.face.config.OSSConfig, outside code that can't be had here): where verification files are uploaded.
 */
package com.dtf.face.config;

public class OSSConfig {
    public String BucketName;
    public boolean useOSSAsPossible;
}
