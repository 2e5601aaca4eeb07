package ru.talvovan.app_288000054413;

/**
 * The web page creating a community or channel; opened with WebAppUrlActivity's extras ("web_app_*").
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {
}
