package ru.talvovan.app_288000054413;

/**
 * Веб-страница создания сообщества или канала; открывается с параметрами WebAppUrlActivity ("web_app_*").
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {
}
