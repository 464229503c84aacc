/*
 * Hosts the home screen: a tab strip over a pager of child fragments, plus a post button.
 * onCreateView inflates the layout, binds the views, gives the pager its adapter and links the tab
 * strip to it. The adapter and pager fields are then shared by the network, pull-down and
 * hidden-state handlers, which pass each event only to the fragment cached for the current page.
 * The post button opens the post screen when a token is present, and otherwise shows a login
 * dialog that opens it after a successful login.
 */
package im.weshine.stickers.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.adapter.home.FlowPagerAdapter;
import im.weshine.stickers.ui.custom.slidingtab.PagerSlidingTabStrip;
import im.weshine.stickers.ui.dialog.LoginDialog;
import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.util.DensityUtils;
import im.weshine.stickers.util.LoginUtils;
import im.weshine.stickers.util.ToastUtils;

public class HomeFragment extends BaseFragment implements View.OnClickListener {
	private View rootView;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager viewPager;
	/**
	 * Created in setupTabs and null until onCreateView has run, which is why the forwarding
	 * handlers check it first.
	 */
	private FlowPagerAdapter pagerAdapter;

	private View postButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home, null);
		bindViews();
		// setupTabs uses the views found by bindViews, and setupListeners needs postButton, so
		// this order must hold.
		setupTabs();
		setupListeners();
		return rootView;
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setStatusBarColor(R.color.colorPrimary);
		}
		// Paired with onPageEnd in onInvisible, so the analytics page "home" is timed over each
		// visible span.
		MobclickAgent.onPageStart("home");
	}

	@Override
	public void onNetworkChanged(int networkType) {
		if (pagerAdapter != null && viewPager != null) {
			// getCachedFragment may give null for a page the adapter has not built, and only the
			// current page hears the change.
			BaseFragment fragment =
					pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
			if (fragment != null) {
				fragment.onNetworkChanged(networkType);
			}
		}
	}

	@Override
	protected void onInvisible() {
		super.onInvisible();
		MobclickAgent.onPageEnd("home");
	}

	private void bindViews() {
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.pager_tab);
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		postButton = rootView.findViewById(R.id.btn_post);
	}

	private void setupTabs() {
		pagerAdapter = new FlowPagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabStrip.setTextColorResource(R.color.gray_222222);
		tabStrip.setIndicatorColorResource(R.color.gray_222222);
		tabStrip.setIndicatorHeight(DensityUtils.dp2px(4.0F));
		tabStrip.setIndicatorWidth(DensityUtils.dp2px(20.0F));

		tabStrip.setTabPaddingLeftRight(DensityUtils.dp2px(7.0F));
		tabStrip.setTextSize(18);
		// The strip is linked after the pager has its adapter, so it reads its tabs from that
		// adapter.
		tabStrip.setViewPager(viewPager);

		// Opens on the second page, index 1, with no scroll animation.
		viewPager.setCurrentItem(1, false);
	}

	private void setupListeners() {
		postButton.setOnClickListener(this);
	}

	/**
	 * Built on first need and kept, so one dialog and one listener serve every later tap.
	 */
	private LoginDialog loginDialog;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_post:
				// A non-empty token counts as logged in; request code 114 tags the post screen's
				// result.
				if (!LoginUtils.isEmpty(AccountManager.getToken())) {
					PostActivity.startForResult(HomeFragment.this, 114);
				} else {
					if (loginDialog == null) {
						loginDialog = new LoginDialog();
						loginDialog.setListener(new LoginDialog.LoginDialogListener() {
							@Override
							public void onCancel() {
								ToastUtils.show(HomeFragment.this.getString(R.string.btn_cancel));
							}

							@Override
							public void onLoginSuccess() {
								PostActivity.startForResult(HomeFragment.this,
										114);
							}

							@Override
							public void onLoginFail() {

							}
						});
					}
					loginDialog.show(getFragmentManager(), "home_longin");
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results stop here; any other result code reaches the base class.
		if (resultCode != Activity.RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPullDown() {
		if (pagerAdapter != null && viewPager != null) {
			BaseFragment fragment =
					pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
			if (fragment != null) {
				fragment.onPullDown();
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (pagerAdapter != null && viewPager != null) {
			BaseFragment fragment =
					pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
			if (fragment != null) {
				// The current child hears the change before the base class handles it.
				fragment.onHiddenChanged(hidden);
			}
		}
		super.onHiddenChanged(hidden);
	}
}
