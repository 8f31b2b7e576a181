/*
 * Runs the settings screen: it shows the Baidu account's login state, lets the user bind or unbind
 * Sina and QQ weibo and switch sharing to each on or off, and opens the draft, offline map,
 * feedback, about, version and update screens. Login state lives in the ConfigUtils singleton
 * (uid, bduss, ptoken and stoken), and weibo binding lives in SessionManager sessions. onResume
 * rebuilds the views from these two stores through refreshLoginView and refreshSocialView. Clicks
 * change the stores and then refresh the views, either directly or through onActivityResult,
 * LogoutCallBack or AuthListener. The refresh methods use view fields that initViews assigns, so
 * initViews has to have run before onResume.
 */
package com.baidu.weipai.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.core.MediaType;
import com.baidu.cloudsdk.social.core.SessionManager;
import com.baidu.cloudsdk.social.core.SocialConfig;
import com.baidu.cloudsdk.social.oauth.SocialOAuthActivity;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.baidu.mobstat.StatService;
import com.baidu.sapi2.SapiCallBack;
import com.baidu.sapi2.SapiHelper;
import com.baidu.sapi2.ui.LoginActivity;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.model.DraftEvent;
import com.baidu.weipai.model.Message;
import com.baidu.weipai.utils.StringUtils;
import com.baidu.weipai.widget.WeipaiFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick serves all eleven rows registered in initViews, switching on the view id; every
 * registered id has its own case.
 */
public class SettingFragment extends WeipaiFragment implements View.OnClickListener {

    /**
     * Request code for LoginActivity, used by the draft, login and both bind rows;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_LOGIN = 2;

    private View mDraft;

    private View mSinaweibobind;

    private View mQqweibobind;

    /**
     * Row that holds the Sina share checkbox; refreshSocialView shows it only while a Sina session
     * is bound.
     */
    private View mSinaweibo;

    private View mQqweibo;

    /**
     * Mirrors the persisted Sina share flag; a row click toggles it and writes the new state back
     * to ConfigUtils.
     */
    private CheckBox mCheckSinaweibo;

    private CheckBox mCheckQqweibo;

    private TextView mTvSinaweibobind;

    private TextView mTvQqweibobind;

    /**
     * Cached by refreshSocialView as "session present and not expired". onClick reads it to choose
     * between unbind and bind, and LogoutCallBack reads it to decide which session to remove, so
     * it can be stale between refreshes.
     */
    private boolean bindSinaweibo = false;

    private boolean bindQqweibo = false;

    /**
     * Baidu client id, read once in initViews and passed as the "client_id" extra to
     * SocialOAuthActivity for both weibo bindings.
     */
    private String clientID;

    private View baiduLogin;
    
    /**
     * Label of the login row; it reads "exit" while a uid is stored and "login" otherwise.
     */
    private TextView tvBaiduLogin;

    private TextView mVersionShow;

    private TextView mSuggestView;

    private TextView mRuleView;

    private View mOfflineMap;
    
    /**
     * Draft badge, visible in onResume only when the current uid has at least one stored draft.
     */
    private ImageView draftNewView;
    
    /**
     * Offline map badge, visible until the offline map row has been clicked once, which is tracked
     * by ConfigUtils.isOfflineClicked.
     */
    private ImageView offlineNewView;
    
    
    /**
     * Only delegates; all view setup happens in initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(ViewGroup container) {
        super.initViews(container);
        // Inflated with attachToRoot false, so the returned layout root is not added to container
        // here.
        body = LayoutInflater.from(getActivity()).inflate(R.layout.setting_fragment,
                container, false);
        clientID = SocialConfig.getInstance(AppContext.getAppContext()).getClientId(
                MediaType.BAIDU);
        mDraft = findViewById(R.id.draft);
        mDraft.setOnClickListener(this);
        mVersionShow = (TextView) findViewById(R.id.version);
        mVersionShow.setOnClickListener(this);
        mSuggestView = (TextView) findViewById(R.id.feedback);
        mSuggestView.setOnClickListener(this);
        mRuleView = (TextView) findViewById(R.id.about);
        mRuleView.setOnClickListener(this);
        mOfflineMap = findViewById(R.id.offlineMap);
        mOfflineMap.setOnClickListener(this);
        // The update row needs no field; only its click is handled.
        findViewById(R.id.update).setOnClickListener(this);
        draftNewView=(ImageView)findViewById(R.id.draft_new);
        offlineNewView=(ImageView)findViewById(R.id.offline_new);
        baiduLogin=findViewById(R.id.baidu_login);
        baiduLogin.setOnClickListener(this);
        tvBaiduLogin=(TextView)findViewById(R.id.tv_baidu_login);
        mSinaweibobind = findViewById(R.id.sinaweibo_bind);
        mSinaweibobind.setOnClickListener(this);
        mQqweibobind = findViewById(R.id.qqweibo_bind);
        mQqweibobind.setOnClickListener(this);
        mTvSinaweibobind = (TextView) findViewById(R.id.tv_sinaweibo_bind);
        mTvQqweibobind = (TextView) findViewById(R.id.tv_qqweibo_bind);
        mSinaweibo = findViewById(R.id.sinaweibo);
        mSinaweibo.setOnClickListener(this);
        mQqweibo = findViewById(R.id.qqweibo);
        mQqweibo.setOnClickListener(this);
        mCheckSinaweibo = (CheckBox) findViewById(R.id.check_sinaweibo);
        mCheckQqweibo = (CheckBox) findViewById(R.id.check_qqweibo);
    }

    /**
     * A non-empty uid counts as logged in. The label is left unchanged while the fragment is
     * detached.
     */
    private void refreshLoginView() {
        if (!isDetached()) {
            if (!StringUtils.isEmpty(ConfigUtils.getInstance().getUid())) {
                tvBaiduLogin.setText(getString(R.string.exit_baidu_account_text));
            } else {
                tvBaiduLogin.setText(getString(R.string.login_baidu_account));
            }
        }
    }
    
    /**
     * Counts the Message rows whose uid column equals the current uid. It returns 0 when there is
     * no DB helper or when the query throws SQLException, so a failure looks the same as "no
     * messages".
     */
    private long queryMessage(){
        long count=0;
        if (getDBHelper() != null) {
            try {
                Dao<Message, Integer> dao = getDBHelper().getDao(Message.class);
                QueryBuilder<Message,Integer> qb= dao.queryBuilder();
                Where<Message, Integer> where=qb.where();
                where.eq("uid", ConfigUtils.getInstance().getUid());
                qb.setWhere(where);
                // ORMLite's countOf(PreparedQuery) accepts only a query prepared with
                // setCountOf(true), so this has to come before prepare().
                qb.setCountOf(true);
                count=dao.countOf(qb.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Same count as queryMessage but over DraftEvent rows; onResume uses the result to show or
     * hide the draft badge.
     */
    private long queryDraft(){
        long count=0;
        if (getDBHelper() != null) {
            try {
                Dao<DraftEvent, Integer> dao = getDBHelper().getDao(DraftEvent.class);
                QueryBuilder<DraftEvent,Integer> qb= dao.queryBuilder();
                Where<DraftEvent, Integer> where=qb.where();
                where.eq("uid", ConfigUtils.getInstance().getUid());
                qb.setWhere(where);
                qb.setCountOf(true);
                count=dao.countOf(qb.prepare());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click anywhere on the share row flips the checkbox, and the new state is persisted
            // at once; the cancel event is logged only when sharing is turned off.
            case R.id.sinaweibo:
                mCheckSinaweibo.toggle();
                if (!mCheckSinaweibo.isChecked()) {
                    StatService.onEvent(getActivity(), "more_weibo_sync_cancel",
                            "SettingActivity");
                }
                ConfigUtils.getInstance().setShareSinaweibo(mCheckSinaweibo.isChecked());
                break;
            case R.id.qqweibo:
                mCheckQqweibo.toggle();
                if (!mCheckQqweibo.isChecked()) {
                    StatService.onEvent(getActivity(), "more_txweibo_sync_cancel",
                            "SettingActivity");
                }
                ConfigUtils.getInstance().setShareQqweibo(mCheckQqweibo.isChecked());
                break;
            // Without a uid this opens LoginActivity instead. onActivityResult only stores the
            // credentials, so after logging in the user has to tap the draft row again to reach
            // the draft box.
            case R.id.draft:
                StatService.onEvent(getActivity(), "more_saver_click",
                        "SettingActivity");
                ConfigUtils configure = ConfigUtils.getInstance();
                if (StringUtils.isEmpty(configure.getUid())) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DraftBoxActivity.class);
                    startActivity(intent);
                }

                break;
            // With no uid the row starts a login; with a uid it asks for confirmation and then
            // logs out.
            case R.id.baidu_login:
                ConfigUtils config = ConfigUtils.getInstance();
                if (StringUtils.isEmpty(config.getUid())) {
                    StatService.onEvent(getActivity(), "more_baidulogin",
                            "SettingActivity");
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    StatService.onEvent(getActivity(), "more_baidulogout",
                            "SettingActivity");
                    new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.confirm_exit_text))
                    .setMessage(getString(R.string.confirm_exit_info_text))
                    .setIcon(R.drawable.ic_launcher)
                    .setPositiveButton(getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ConfigUtils config = ConfigUtils.getInstance();
                            // Sends the stored bduss, ptoken and stoken to SapiHelper. Local
                            // credentials are cleared in LogoutCallBack, not here.
                            SapiHelper
                            .getInstance()
                            .logout(
                                    new LogoutCallBack(),
                                    config.getBduss(),
                                    config.getPtoken(),
                                    config.getStoken());
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                }
                break;
            // Binding requires a Baidu login first. When a Sina session is bound the row offers
            // unbinding after confirmation; otherwise it starts OAuth.
            case R.id.sinaweibo_bind:
                ConfigUtils configureSina = ConfigUtils.getInstance();
                if (StringUtils.isEmpty(configureSina.getUid())) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    if (bindSinaweibo) {
                        StatService.onEvent(getActivity(), "more_weibo_unbind",
                                "SettingActivity");
                        new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.note_text))
                        .setMessage(getString(R.string.unbind_sina_weibo_account_note_text))
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The view is refreshed only when remove reports true; otherwise
                                // the row keeps showing the bound state.
                                if (SessionManager.getInstance(AppContext.getAppContext())
                                        .remove(MediaType.SINAWEIBO.toString())) {
                                    refreshSocialView();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                    } else {
                        StatService.onEvent(getActivity(), "more_weibo_bind",
                                "SettingActivity");
                        // SocialOAuthActivity reads which client and which media to authorize from
                        // these two extras.
                        Bundle bundle = new Bundle();
                        bundle.putString("client_id", clientID);
                        bundle.putString("media_type", MediaType.SINAWEIBO.toString());
                        Intent intent = new Intent(AppContext.getAppContext(),
                                SocialOAuthActivity.class);
                        intent.putExtras(bundle);
                        // Needed because the activity is started from the application context
                        // rather than an Activity, which Android allows only with
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
                        // Sharing is switched on before authorization finishes. If no valid
                        // session results, the next refreshSocialView turns the flag back off,
                        // since the flag is kept only while bound.
                        configureSina.setShareSinaweibo(true);
                        // Set before the activity starts so its completion callbacks reach this
                        // fragment's AuthListener.
                        SocialOAuthActivity.setListener(new AuthListener());
                        getApplicationContext().startActivity(intent);
                    }
                }
                break;
            // Mirrors the Sina case with QQWEIBO; the order of addFlags and putExtras below makes
            // no difference.
            case R.id.qqweibo_bind:
                ConfigUtils configureQQ = ConfigUtils.getInstance();
                if (StringUtils.isEmpty(configureQQ.getUid())) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    if (bindQqweibo) {
                        StatService.onEvent(getActivity(), "more_txweibo_unbind",
                                "SettingActivity");
                        new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.note_text))
                        .setMessage(getString(R.string.unbind_tx_weibo_account_note_text))
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (SessionManager.getInstance(AppContext.getAppContext())
                                        .remove(MediaType.QQWEIBO.toString())) {
                                    refreshSocialView();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                    } else {
                        StatService.onEvent(getActivity(), "more_txweibo_bind",
                                "SettingActivity");
                        Bundle bundle = new Bundle();
                        bundle.putString("client_id", clientID);
                        bundle.putString("media_type", MediaType.QQWEIBO.toString());
                        Intent intent = new Intent(AppContext.getAppContext(),
                                SocialOAuthActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        configureQQ.setShareQqweibo(true);
                        SocialOAuthActivity.setListener(new AuthListener());
                        getApplicationContext().startActivity(intent);
                    }
                }
                break;
            case R.id.offlineMap:
                StatService.onEvent(getActivity(), "more_offlinemap_click",
                        "SettingActivity");
                // Marked before launching, so the offline badge is hidden on the next onResume.
                ConfigUtils.getInstance().setOfflineClicked();
                Intent offlinemapIntent = new Intent();
                offlinemapIntent.setClass(getActivity(), OfflineMapActivity.class);
                startActivity(offlinemapIntent);
                break;
            // The about and version rows open their screens without logging a StatService event.
            case R.id.about:
                Intent ruleIntent = new Intent();
                ruleIntent.setClass(getActivity(), ServiceRuleActivity.class);
                startActivity(ruleIntent);
                break;
            case R.id.feedback:
                StatService.onEvent(getActivity(), "more_suggest_click",
                        "SettingActivity");
                Intent suggestIntent = new Intent();
                suggestIntent.setClass(getActivity(), SuggestionActivity.class);
                startActivity(suggestIntent);
                break;
            case R.id.version:
                Intent versionIntent = new Intent();
                versionIntent.setClass(getActivity(), VersionShowActivity.class);
                startActivity(versionIntent);
                break;
            case R.id.update:
                StatService.onEvent(getActivity(), "more_update_click",
                        "SettingActivity");
                Intent updateIntent = new Intent();
                updateIntent.setClass(getActivity(), UpdataActivity.class);
                startActivity(updateIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds every state-dependent view each time the screen returns. This is how results from
     * login, OAuth, draft and offline map screens become visible here.
     */
    @Override
    public void onResume() {

        refreshSocialView();
        refreshLoginView();
        queryMessage();
        long draftCount=queryDraft();
        // For example, a draft count of 3 shows the badge and a count of 0 hides it.
        if (draftCount>0) {
            draftNewView.setVisibility(View.VISIBLE);
        }else {
            draftNewView.setVisibility(View.GONE);
        }
        if (!ConfigUtils.getInstance().isOfflineClicked()) {
            offlineNewView.setVisibility(View.VISIBLE);
        }else {
            offlineNewView.setVisibility(View.GONE);
        }
        // StatService.onResume here is paired with StatService.onPause in onPause for page
        // tracking.
        StatService.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        StatService.onPause(this);
        super.onPause();
    }

    /**
     * Recomputes the cached bind flags from SessionManager and brings the bind labels, share rows,
     * checkboxes and persisted share flags into line with them, first for Sina and then for QQ.
     */
    private void refreshSocialView() {
        //微博分享
        SessionManager.Session weibosession = SessionManager.getInstance(
                AppContext.getAppContext()).get(MediaType.SINAWEIBO.toString());
        // An expired session counts as unbound, so the row offers binding again even though a
        // session object still exists.
        bindSinaweibo = (weibosession != null && !weibosession.isExpired());
        // The share flag keeps the user's choice while bound (a bind request turns it on) and is
        // cleared when unbound. When unbound, the checkbox is left as is and only its row is hidden.
        ConfigUtils.getInstance().setShareSinaweibo(
                bindSinaweibo && ConfigUtils.getInstance().isShareSinaweibo());
        if (bindSinaweibo) {
            mTvSinaweibobind
            .setText(getString(R.string.unbind_sina_weibo_account_text));
            mSinaweibo.setVisibility(View.VISIBLE);
            // The checkbox is synced only while bound; when unbound it keeps its last state behind
            // the hidden row.
            mCheckSinaweibo.setChecked(ConfigUtils.getInstance().isShareSinaweibo());
        } else {
            mTvSinaweibobind
            .setText(getString(R.string.bind_sina_weibo_account_text));
            mSinaweibo.setVisibility(View.GONE);
        }
        SessionManager.Session qqsession = SessionManager.getInstance(
                AppContext.getAppContext()).get(MediaType.QQWEIBO.toString());
        bindQqweibo = (qqsession != null && !qqsession.isExpired());
        // Same rule as for Sina. For example, if the share flag is on but the QQ session has
        // expired, bindQqweibo is false and the flag is stored as false.
        ConfigUtils.getInstance().setShareQqweibo(
                bindQqweibo && ConfigUtils.getInstance().isShareQqweibo());
        if (bindQqweibo) {
            // The bind row's background switches between item_normal and item_normal_bottom
            // together with the visibility of the QQ share row.
            mQqweibobind.setBackgroundResource(R.drawable.item_normal);
            mTvQqweibobind.setText(getString(R.string.unbind_tx_weibo_account_text));
            mQqweibo.setVisibility(View.VISIBLE);
            mCheckQqweibo.setChecked(ConfigUtils.getInstance().isShareQqweibo());
        } else {
            mQqweibobind.setBackgroundResource(R.drawable.item_normal_bottom);
            mTvQqweibobind
            .setText(getString(R.string.bind_tx_weibo_account_text));
            mQqweibo.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the credentials returned by LoginActivity; results for any other request code are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK login result has to carry an Intent. If it has no extras, the
                    // stored credentials stay as they were.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        ConfigUtils config = ConfigUtils.getInstance();
                        // Copies the username, uid, bduss, ptoken and stoken extras into
                        // ConfigUtils, where the rest of this class reads them.
                        config.setUname(bundle.getString("username"));
                        config.setUid(bundle.getString("uid"));
                        config.setBduss(bundle.getString("bduss"));
                        config.setPtoken(bundle.getString("ptoken"));
                        config.setStoken(bundle.getString("stoken"));
                        // Only the login label is refreshed here; the social rows are refreshed by
                        // the next onResume.
                        refreshLoginView();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ignores code and obj and clears every stored credential whatever the logout result, so the
     * app always ends up logged out locally.
     */
    private class LogoutCallBack implements SapiCallBack {

        @Override
        public void onEvent(int code, Object obj) {
            ConfigUtils config = ConfigUtils.getInstance();
            config.setUname(null);
            config.setUid(null);
            config.setBduss(null);
            config.setPtoken(null);
            config.setStoken(null);
            // Relies on the bind flags cached by the last refreshSocialView; a session bound after
            // that refresh is not removed here.
            if (bindSinaweibo){
                SessionManager.getInstance(AppContext.getAppContext()).remove(
                        MediaType.SINAWEIBO.toString());
            }
            if(bindQqweibo){
                SessionManager.getInstance(AppContext.getAppContext()).remove(
                        MediaType.QQWEIBO.toString());
            }
            // The view updates are posted through handler instead of running inline in the
            // SapiHelper callback.
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    refreshLoginView();
                    refreshSocialView();
                }
            });

        }
    }

    /**
     * Every callback calls SocialShare.clean. Only the no-argument onComplete refreshes the social
     * view; on cancel or error the views and the share flag are corrected by the next onResume.
     */
    private class AuthListener implements IBaiduListener {
        @Override
        public void onComplete() {
            // Refreshes before cleaning up, so the new session is read and the share row appears
            // as soon as authorization completes.
            refreshSocialView();
            SocialShare.clean();
        }

        @Override
        public void onComplete(JSONObject obj) {
            SocialShare.clean();
        }

        @Override
        public void onComplete(JSONArray obj) {
            SocialShare.clean();
        }

        @Override
        public void onCancel() {
            SocialShare.clean();
        }

        @Override
        public void onError(BaiduException e) {
            SocialShare.clean();
        }
    }

}
