package com;

/**
 * Neither field is final. AppTest reassigns both before each test.
 */
public class PanelUrl {
    // The panel's base URL, ending in "/"
    public static String _panelUrl = "https://panel.example/AutoBuild/ibo/client/a/";
    // The build's key for IboGuard's request token; empty: no token is sent
    public static String _buildKey = "";
}
