/*
 * Shows the "me" tab, swapping one of two panels into the top of rootContainer: a logged-in panel
 * with profile counts or a logged-out panel with login buttons. A non-empty AccountManager token
 * is the logged-in test, checked each time the tab becomes visible. Two HTTP requests fetch the
 * same profile: profileRequest fills the logged-in panel, while profileRequestOnce, started from
 * onResume, only stores the data and broadcasts the message badge. Changing the avatar chains
 * three steps: a tap on the head starts a pick (110), the pick result starts a crop (120), and the
 * crop result is saved to a cache file and uploaded. Views are built lazily, so many fields stay
 * null until their panel has been created.
 */
package im.weshine.stickers.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.AvatarUp;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.UserInfo;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.core.login.LoginHelper;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.ui.activity.setting.SettingActivity;
import im.weshine.stickers.ui.activity.setting.UserInfoActivity;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.dialog.ShareDialog;
import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.DensityUtils;
import im.weshine.stickers.util.FileUtil;
import im.weshine.stickers.util.ImageLoader;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * tab "我"
 */
public class HomeMeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Created by initLoginDialog on the first tap of collect or comment while logged out;
	 * onActivityResult also reads its QQ listener when the fragment's own QQ button was not used.
	 */
	private LoginDialog loginDialog;
	private View rootView;
	private LinearLayout rootContainer;

	/**
	 * These five views and msgCountText come from the root layout and are found in initViews;
	 * their listeners are bound in bindClickListeners.
	 */
	private View myCollectButton;
	private View myCommentButton;
	private View recommendButton;
	private View settingButton;
	private View markButton;

	/**
	 * Non-null once initViews has run, unlike the post, follow and fans counters, which exist only
	 * after initLoginView.
	 */
	private TextView msgCountText;
	private TextView postCountText;
	private TextView followCountText;
	private TextView fansCountText;

	private ShareDialog shareDialog;

	//==================未登录==============================
	private View loginWechatButton;
	private View loginQqButton;
	private View loginPhoneButton;

	/**
	 * Listener returned by loginByQq, handed back to the QQ SDK in onActivityResult case 11101;
	 * cleared when LoginHelper reports success.
	 */
	private IUiListener tencentAuth;

	private SimpleDraweeView avatarImage;

	private TextView nameText;

	private View changeMeView;

	private LoginHelper loginHelper;

	private boolean loggedIn = false;

	/**
	 * Built once in initLoginView and reused afterwards with a rebuilt URL; its callbacks update
	 * the logged-in panel. profileRequestOnce is created in onResume and only saves user info and
	 * updates the badge.
	 */
	private HttpRequest<UserInfo> profileRequest;
	private HttpRequest<UserInfo> profileRequestOnce;

	private View noLoginView;
	private View loginView;
	/**
	 * Whichever panel currently sits at index 0 of rootContainer; it stays null until the first
	 * switchContentView call.
	 */
	private View currentView;

	private boolean hasLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is only inflated here; its children are looked up in initViews the first time
		// the tab becomes visible.
		rootView = inflater.inflate(R.layout.fragment_home_me, null);
		return rootView;
	}

	/**
	 * Runs each time the tab is shown: it builds the shared views once, then picks a panel from
	 * the current token.
	 */
	@Override
    protected void onVisible() {
        super.onVisible();
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setStatusBarColor(android.R.color.white);
        }

		// Drops any profile fetch still pending from onResume. On the logged-in path below, the
		// panel's own request fetches the same profile again.
		if (profileRequestOnce != null) {
			profileRequestOnce.cancel();
		}

		// rootContainer is null only before the first visible call, so view lookups and listener
		// binding happen once.
		if (rootContainer == null) {
			initViews();
			initPlaceholder();
			bindClickListeners();
		}

		MobclickAgent.onPageStart("tab_mine");
        if (!TextUtils.isEmpty(AccountManager.getToken())) {
			// First logged-in display: initLoginView builds the panel and starts its own fetch.
			if (loginView == null) {
				initLoginView();
			} else {
				if (profileRequest != null) {
					// The URL is rebuilt on every call so that the token and uid in force now are
					// used, for example after another account has logged in.
					ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/account/profile");
					request.addParam("token", AccountManager.getToken());
					request.addParam("uid", AccountManager.getUid());
					profileRequest.setUrl(request.buildUrl()).execute();
				} else {
					// Fallback with no request: show the stored avatar and nickname, hide the
					// badge and zero all three counters.
					if (avatarImage != null) {
						String headUrl = AccountManager.getAvatar();
						if (!TextUtils.isEmpty(headUrl)) {
							ImageLoader.load(avatarImage, headUrl);
						}
					}
					if (nameText != null) {
						nameText.setText(AccountManager.getNickname());
					}
					if (msgCountText != null) {
						msgCountText.setText(null);
						msgCountText.setVisibility(View.GONE);
					}
					if (postCountText != null) {
						postCountText.setText("0");
					}
					if (followCountText != null) {
						followCountText.setText("0");
					}
					if (fansCountText != null) {
						fansCountText.setText("0");
					}
				}
			}
			switchContentView(loginView);
		} else {
			// Switches only if the logged-in panel is showing, that is after a logout. On the very
			// first call both currentView and loginView are null, so this branch also builds and
			// shows the logged-out panel.
			if (currentView == loginView) {
				if (noLoginView == null) {
					initNoLoginView();
				}
				switchContentView(noLoginView);
				if (msgCountText != null) {
					msgCountText.setText(null);
					msgCountText.setVisibility(View.GONE);
					// A count of 0 broadcasts has_msg=false, which clears the badge.
					updateMsgBadge(0);
				}
			}
		}
        StatService.trackBeginPage(getContext(), "首页tab-我");
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
		MobclickAgent.onPageEnd("tab_mine");
        loggedIn = !TextUtils.isEmpty(AccountManager.getToken());
        StatService.trackEndPage(getContext(), "首页tab-我");
    }

    private void initViews() {
		rootContainer = (LinearLayout) rootView.findViewById(R.id.root_container);

		myCollectButton = rootView.findViewById(R.id.btn_my_collect);
		myCommentButton = rootView.findViewById(R.id.btn_my_comment);
		recommendButton = rootView.findViewById(R.id.btn_recommend);
		settingButton = rootView.findViewById(R.id.btn_setting);
		markButton = rootView.findViewById(R.id.btn_mark);

		msgCountText = (TextView) rootView.findViewById(R.id.text_msg_num);
	}

	/**
	 * Each resume with a token re-fetches the profile. A null payload logs the user out; otherwise
	 * the data is saved and the badge is broadcast. Failures are ignored.
	 */
	@Override
	public void onResume() {
		if (!TextUtils.isEmpty(AccountManager.getToken())) {
			ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/account/profile");
			request.addParam("token", AccountManager.getToken());
			request.addParam("uid", AccountManager.getUid());
			// The request object is created once; only its URL is replaced on each resume.
			if (profileRequestOnce == null) {
				profileRequestOnce = new HttpRequest<UserInfo>()
						.setResponseType(new TypeToken<BaseBean<UserInfo>>() {
						}.getType())
						.setCallback(new HttpRequest.HttpCallback<UserInfo>() {
							@Override
							public void onFailure(Exception e) {
							}

							@Override
							public void onSuccess(UserInfo data, BaseBean.Pagination pagination) {
								if (data == null) {
									AccountManager.logout();
								} else {
									AccountManager.saveUserInfo(data);
									updateMsgBadge(data.messageNum);
								}

							}
						});
			}
			profileRequestOnce.setUrl(request.buildUrl()).execute();
		}
		super.onResume();
		// Re-enables the WeChat and QQ buttons that onClick disabled. Both exist only after
		// initNoLoginView, hence the null check.
		if (loginQqButton != null && loginWechatButton != null) {
			loginWechatButton.setEnabled(true);
			loginQqButton.setEnabled(true);
		}
	}

	/**
	 * Builds the logged-in panel, fills it from stored account data and then executes
	 * profileRequest. Its callbacks post every widget change through ThreadUtils.runOnUiThread.
	 */
	private void initLoginView() {
		loginView = View.inflate(getActivity(), R.layout.me_part_login, null);

		changeMeView = loginView.findViewById(R.id.btn_change_me);
		avatarImage = (SimpleDraweeView) loginView.findViewById(R.id.image_head);
		nameText = ((TextView) loginView.findViewById(R.id.text_name));
		postCountText = (TextView) loginView.findViewById(R.id.text_post_num);
		followCountText = (TextView) loginView.findViewById(R.id.text_follow_num);
		fansCountText = (TextView) loginView.findViewById(R.id.text_fans_num);

		loginView.findViewById(R.id.btn_post).setOnClickListener(this);
		loginView.findViewById(R.id.btn_follow).setOnClickListener(this);
		loginView.findViewById(R.id.btn_fans).setOnClickListener(this);

		String name = AccountManager.getNickname();
		if (!TextUtils.isEmpty(name)) {
			nameText.setText(name);
		}
		String headUrl = AccountManager.getAvatar();
		if (!TextUtils.isEmpty(headUrl)) {
			ImageLoader.load(avatarImage, headUrl);
		}
		avatarImage.setOnClickListener(this);

		ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/account/profile");
		request.addParam("token", AccountManager.getToken());
		request.addParam("uid", AccountManager.getUid());
		// Created only once. This first execute uses the URL set here, and later callers replace
		// the URL before executing.
		if (profileRequest == null) {
			profileRequest = new HttpRequest<UserInfo>()
					.setUrl(request.buildUrl())
					.setResponseType(new TypeToken<BaseBean<UserInfo>>() {
					}.getType())
					.setCallback(new HttpRequest.HttpCallback<UserInfo>() {
						@Override
						public void onFailure(Exception e) {
							// When the fetch fails, the panel falls back to the stored avatar (or
							// the default image) and nickname, sets all counters to 0 and hides
							// the badge.
							ToastUtils.show(e.getMessage());
							ThreadUtils.runOnUiThread(new UiTask() {
								@Override
								public void run() {
									if (!TextUtils.isEmpty(AccountManager.getAvatar())) {
										ImageLoader.load(avatarImage, AccountManager.getAvatar());
									} else {
										avatarImage.setImageResource(R.drawable.default_avatar);
									}
									nameText.setText(AccountManager.getNickname());
									fansCountText.setText(String.valueOf(0));
									followCountText.setText(String.valueOf(0));
									postCountText.setText(String.valueOf(0));
									msgCountText.setVisibility(View.GONE);
								}
							});
						}

						@Override
						public void onSuccess(final UserInfo data, BaseBean.Pagination pagination) {
							// A successful call with no data counts as an invalid session. The
							// logged-out panel is built before the posted task runs, so
							// switchContentView gets a non-null view, and then the account is
							// logged out.
							if (data == null) {
								ToastUtils.show("获得用户信息失败");
                                if (noLoginView == null) {
                                    initNoLoginView();
                                }
								ThreadUtils.runOnUiThread(new UiTask() {
									@Override
									public void run() {
										switchContentView(noLoginView);
									}
								});
								AccountManager.logout();
							} else {
								// Stored account data is updated before the UI task runs, so later
								// fallbacks that read AccountManager see the fresh values.
								AccountManager.saveUserInfo(data);
								updateMsgBadge(data.messageNum);
								ThreadUtils.runOnUiThread(new UiTask() {
									@Override
									public void run() {
										if (!TextUtils.isEmpty(data.avatar)) {
											ImageLoader.load(avatarImage, data.avatar);
										} else {
											avatarImage.setImageResource(R.drawable.default_avatar);
										}
										nameText.setText(data.nickname);
										fansCountText.setText(String.valueOf(data.fansNum));
										followCountText.setText(String.valueOf(data.followNum));
										postCountText.setText(String.valueOf(data.postNum));
										// The badge is capped at two digits: 150 shows "99+", 7
										// shows "7", and 0 or less hides it.
										if (data.messageNum > 0) {
											msgCountText.setVisibility(View.VISIBLE);
											msgCountText.setText(data.messageNum > 99 ? "99+"
																				   : String.valueOf(data.messageNum));
										} else {
											msgCountText.setVisibility(View.GONE);
										}
									}
								});
							}
						}
					});
		}
		profileRequest.execute();
		changeMeView.setOnClickListener(this);
	}

	/**
	 * Broadcasts only whether any message exists (count > 0), not the count itself. getActivity()
	 * must be attached when this is called.
	 */
	private void updateMsgBadge(int count) {
		Intent intent = new Intent();
		intent.setAction("im.weshine.gif.user.msg");
		intent.putExtra("has_msg", count > 0);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Only profileRequest is cancelled here; profileRequestOnce is cancelled in onVisible.
		if (profileRequest != null) {
			profileRequest.cancel();
		}
		super.onDestroy();
	}

	private void initNoLoginView() {
		noLoginView = View.inflate(getActivity(), R.layout.me_part_no_login, null);

		loginWechatButton = noLoginView.findViewById(R.id.btn_login_wechat);
		loginQqButton = noLoginView.findViewById(R.id.btn_login_qq);
		loginPhoneButton = noLoginView.findViewById(R.id.btn_login_phone);

		loginWechatButton.setOnClickListener(this);
		loginQqButton.setOnClickListener(this);
		loginPhoneButton.setOnClickListener(this);
	}

	private void initPlaceholder() {
	}

	private void bindClickListeners() {
		myCollectButton.setOnClickListener(this);
		myCommentButton.setOnClickListener(this);
		recommendButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		markButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A cancelled result for any request code only shows a toast, so a cancelled QQ login
		// never reaches the SDK.
		if (resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), "取消", Toast.LENGTH_SHORT).show();
		} else {
			// 110: picked image, 120: cropped avatar, 11101: QQ login result
			switch (requestCode) {
				case 110:
					// The picked image's Uri is passed on to the crop step, which reports back
					// under request code 120.
					if (data!= null) {
						cropImage(data.getData());
					}
					break;
				case 120:
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap photo = extras.getParcelable("data");
							if (photo != null) {
								// The same cache file is reused each time, so a new crop replaces
								// the previous one before it is written and uploaded.
								File file = new File(AppConstants.cacheDir, "head.png");
								if (file.isFile() && file.exists()) {
									file.delete();
								}
								saveBitmap(photo, file);
								if (avatarImage != null) {
									// The cropped bitmap is shown at once. The upload's failure
									// callback reloads the stored avatar over it.
									avatarImage.setImageBitmap(photo);
								}
								uploadAvatar(file);
							}
						}
					}
					break;
				case 11101:
					// Prefers the listener from the fragment's own QQ button. If that is absent
					// and a login dialog exists, the dialog's QQ listener receives the result.
					IUiListener uiListener = tencentAuth;
					if (loginDialog != null && tencentAuth == null) {
						uiListener = loginDialog.getQqListener();
					}
					if (data == null) {
						ToastUtils.show(getString(R.string.btn_cancel));
						// Returning here skips the SDK call; nothing follows the switch, so this
						// behaves like break.
						return;
                    }
                    if (uiListener != null) {
						Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
					}
					break;
			}
		}
	}

	/**
	 * Sends the file as a multipart POST with the account auth parameters. On success the server's
	 * avatar URL becomes the stored avatar; on failure the preview is reloaded from the stored
	 * avatar URL.
	 */
	private void uploadAvatar(File file) {
		ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/account/uploadAvatar");
		request.addAuthParams();

		new HttpRequest<AvatarUp>()
				.setUrl(request.buildUrl())
				.setResponseType(new TypeToken<BaseBean<AvatarUp>>() {
				}.getType())
				.setMethod("POST")
				.addFile("file", file.getAbsolutePath())
				.setContentType("multipart/form-data")
				.setCallback(new HttpRequest.HttpCallback<AvatarUp>() {
					@Override
					public void onFailure(Exception e) {
						// The server keeps the old avatar, so the preview goes back to it.
						ToastUtils.show(e.getMessage());
						ThreadUtils.runOnUiThread(new UiTask() {
							@Override
							public void run() {
								ImageLoader.load(avatarImage, AccountManager.getAvatar());
							}
						});
					}

					@Override
					public void onSuccess(AvatarUp data, BaseBean.Pagination pagination) {
						AccountManager.setAvatar(data.avatar);
					}
				})
				.execute();
	}

	/**
	 * Writes the bitmap only when the file is non-null and not a directory, creating parent
	 * directories if the file is missing. The local avatar path is recorded only if compress did
	 * not throw. If opening the stream fails, the error is printed and nothing is written.
	 */
	private void saveBitmap(Bitmap bitmap, File file) {
		FileOutputStream fileOutputStream = null;
		if (file != null && !file.isDirectory()) {
			if (!file.exists()) {
				FileUtil.mkdirs(file.getParent());
			}
			try {
				fileOutputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fileOutputStream != null) {
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
					AccountManager.setLocalAvatar(file.toString());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fileOutputStream.flush();
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Asks a crop activity for a square (1:1) result of 50 dp on each side. With return-data set,
	 * the bitmap comes back in the "data" extra, which onActivityResult case 120 reads.
	 */
	public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", DensityUtils.dp2px(50));
		intent.putExtra("outputY", DensityUtils.dp2px(50));
        intent.putExtra("return-data", true);
		startActivityForResult(intent, 120);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_change_me: {
				UserInfoActivity.start(getActivity());
				break;
			}
			case R.id.image_head: {
				// The avatar is picked here (110), then cropped (120) and uploaded.
				Intent pickIntent = new Intent(Intent.ACTION_PICK);
				pickIntent.setType("image/*");
				startActivityForResult(pickIntent, 110);
				break;
			}
			case R.id.btn_my_collect: {
				// Collect and comment need a token; without one the login dialog is shown instead
				// of the web page, with the same check used for both.
				if (TextUtils.isEmpty(AccountManager.getToken())) {
					if (loginDialog == null) {
						initLoginDialog();
					}
					loginDialog.show(getFragmentManager(), "login");
				} else {
					WebViewActivity.open(getActivity(), "https://m.stickers.example/favor/list");
				}
				break;
			}
			case R.id.btn_my_comment: {
				if (TextUtils.isEmpty(AccountManager.getToken())) {
					if (loginDialog == null) {
						initLoginDialog();
					}
					loginDialog.show(getFragmentManager(), "login");
				} else {
					WebViewActivity.open(getActivity(), "https://m.stickers.example/notice/list");
				}
				break;
			}
			case R.id.btn_recommend: {
				if (shareDialog == null) {
					shareDialog = new ShareDialog();
				}
				shareDialog.show(getFragmentManager(), "share_app");
				break;
			}
			case R.id.btn_setting: {
				SettingActivity.start(getActivity());
				break;
			}
			case R.id.btn_mark: {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// If no app handles the market Uri, startActivity throws and the catch shows a
					// toast instead.
					intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
					startActivity(intent);
				} catch (Exception e) {
					ToastUtils.show("未安装应用市场");
				}
				break;
			}
			case R.id.btn_login_wechat: {
				// Disabled to block repeat taps; onLoginSuccess, onLoginFail and onResume() turn it back
				// on.
				loginWechatButton.setEnabled(false);
				if (loginHelper == null) {
					initLoginHelper();
				}
				loginHelper.loginByWechat();
				break;
			}
			case R.id.btn_login_qq: {
				// The QQ result comes back through onActivityResult (11101), so the returned
				// listener is kept in tencentAuth for that step.
				loginQqButton.setEnabled(false);
				if (loginHelper == null) {
					initLoginHelper();
				}
				tencentAuth = loginHelper.loginByQq(this);
				break;
			}
			// Phone login does not disable its button, unlike the WeChat and QQ paths.
			case R.id.btn_login_phone: {
				if (loginHelper == null) {
					initLoginHelper();
				}
				loginHelper.loginByPhone();
				break;
			}
			case R.id.btn_post:
				// The posts, follows and fans pages are opened with the stored uid appended to the
				// path.
				WebViewActivity.open(getActivity(), "https://m.stickers.example/u/" + AccountManager.getUid());
				break;
			case R.id.btn_follow:
				WebViewActivity.open(getActivity(), "https://m.stickers.example/v2/follows/" + AccountManager.getUid());
				break;
			case R.id.btn_fans:
				WebViewActivity.open(getActivity(), "https://m.stickers.example/v2/fans/" + AccountManager.getUid());
				break;
			default:
		}
	}

	/**
	 * The helper is built only when getActivity() is a BaseActivity; otherwise loginHelper stays null.
	 */
	private void initLoginHelper() {
        if (getActivity() instanceof BaseActivity) {
            // On success both login buttons are re-enabled and tencentAuth is cleared. The panel
            // is then refreshed through profileRequest if it already exists, or built by
            // initLoginView if not, and finally shown.
            loginHelper = new LoginHelper((BaseActivity) getActivity(), new LoginHelper.LoginHelperListener() {
                @Override
                public void onLoginSuccess() {
                    ThreadUtils.runOnUiThread(new UiTask() {
                        @Override
                        public void run() {
                            loginQqButton.setEnabled(true);
                            loginWechatButton.setEnabled(true);
                            tencentAuth = null;
                            // initLoginView sets loginView and profileRequest together, so
                            // checking both picks between a refresh and a first build.
                            if (loginView != null && profileRequest != null) {
                                ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/account/profile");
                                request.addParam("token", AccountManager.getToken());
                                request.addParam("uid", AccountManager.getUid());
                                profileRequest.setUrl(request.buildUrl()).execute();
                            } else {
                                initLoginView();
                            }
                            switchContentView(loginView);
                        }
                    });
                }

                @Override
                public void onLoginFail() {
                    ThreadUtils.runOnUiThread(new UiTask() {
                        @Override
                        public void run() {
                            loginQqButton.setEnabled(true);
                            loginWechatButton.setEnabled(true);
                        }
                    });
                }
            });
        }
    }

	/**
	 * Removes the panel currently shown and inserts the target at index 0, ahead of the shared
	 * buttons in the layout. rootContainer must already be set by initViews. Passing the panel
	 * already shown simply removes and re-adds it.
	 */
	private void switchContentView(View targetView) {
		if (currentView != null) {
			rootContainer.removeView(currentView);
		}

		currentView = targetView;

		rootContainer.addView(currentView, 0);
	}

	/**
	 * The dialog's success path matches LoginHelper's: it hides the activity's loading view,
	 * refreshes or builds the logged-in panel, and switches to it. Failure only hides the loading
	 * view. Both paths cast the host activity to BaseActivity.
	 */
	private void initLoginDialog() {
		loginDialog = new LoginDialog();
		loginDialog.setHostFragment(this);
		loginDialog.setListener(new LoginDialog.LoginDialogListener() {
			@Override
			public void onLoginStart() {
			}

			@Override
			public void onLoginSuccess() {
				ThreadUtils.runOnUiThread(new UiTask() {
					@Override
					public void run() {
						((BaseActivity) getActivity()).hideLoading();
						if (loginView != null && profileRequest != null) {
							ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/account/profile");
							request.addParam("token", AccountManager.getToken());
							request.addParam("uid", AccountManager.getUid());
							profileRequest.setUrl(request.buildUrl()).execute();
						} else {
							initLoginView();
						}
						switchContentView(loginView);
					}
				});
			}

			@Override
			public void onLoginFail() {
				((BaseActivity) getActivity()).hideLoading();
			}
		});
	}
}
