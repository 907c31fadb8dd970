/*
 * Stand-in for the face verification SDK (com.dtf.face.config.ProtocolContent, outside code that can't be had here): the protocol's content.
 */
package com.dtf.face.config;

public class ProtocolContent {
    public AndroidClientConfig androidClientConfig;
    public AndroidDocConfig docConfig;
    public OSSConfig dtOSSConfig;
    public SolutionConfig solutionConfig;
    public String token;

    public static class SolutionConfig {
        public NavigatePage navi;
    }
}
