/*
 * Shows a web page in a WebView, taking the toolbar title and the page address from the launching
 * intent's "Title" and "Url" extras. onCreate reads both extras before initViews, and initViews
 * loads the page and wires three callbacks. Links stay inside the WebView, page progress drives
 * the progress bar and ends the refresh spinner at 100, and swipe-to-refresh reloads the page.
 * Both swipe and the toolbar refresh item start a ten-second background timer whose message to
 * timeoutHandler clears the bar and the spinner even if the page never finishes. The back key
 * walks the WebView's history before leaving.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.flux.wifi.R;

public class ActivityWeb extends ActivityBase
{


	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;
	private WebView webView;
	private String url;

	/**
	 * Created with the activity, so it handles messages on that thread; the timer thread reaches
	 * the views only by sending a message here.
	 */
	private Handler timeoutHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 0 || !isFinishing())
			{
				progressBar.setVisibility( View.GONE );
			}
			refreshLayout.setRefreshing( false );
		}

	};

	private void initViews()
	{
		progressBar = (ProgressBar)findViewById( R.id.a_web_progressBar );
		refreshLayout = (SwipeRefreshLayout)findViewById( R.id.a_web_SwipeRefreshLayout );
		refreshLayout.setColorSchemeResources( R.color.colorAccent );

		webView = (WebView)findViewById( R.id.a_web_webView );
		webView.getSettings().setJavaScriptEnabled( true );

		// A null Url extra leaves the WebView blank, and the swipe listener then skips the reload.
		if (url != null)
		{
			webView.loadUrl( url );
		}

		webView.setWebViewClient( new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing the link to another app.
				view.loadUrl( url );
				return true;
			}

		} );

		webView.setWebChromeClient( new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				progressBar.setProgress( newProgress );
				if (newProgress == 100)
				{
					progressBar.setVisibility( View.GONE );
					refreshLayout.setRefreshing( false );
				}
				super.onProgressChanged( view, newProgress );
			}
		});

		refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh()
			{
				if (url != null)
				{
					progressBar.setVisibility( View.VISIBLE );
					webView.reload();
				}
				// Called even with no url, so the spinner the swipe started still stops after ten
				// seconds.
				startRefreshTimeout();
			}
		} );
	}

	private void startRefreshTimeout()
	{
		new Thread() {
			@Override
			public void run()
			{
				try
				{
					// Sleeps 10 000 ms; an interrupt only logs the trace, and message 0 is still
					// sent.
					sleep( 10000 );
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				timeoutHandler.sendEmptyMessage( 0 );
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_web );

		String title = getIntent().getStringExtra( "Title" );
		url = getIntent().getStringExtra( "Url" );

		Toolbar mToolbar = (Toolbar)findViewById( R.id.toolbar );
		if (title != null)
		{
			mToolbar.setTitle( title );
		}
		setSupportActionBar( mToolbar );

		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate( R.menu.menu_refresh, menu );
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			// With history, back goes one page back in the WebView; otherwise the key goes to the
			// normal handling.
			if (webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.menu_refresh_item:
				// Ignored while a refresh is running, so a tap cannot start a second reload and
				// timer; after the break the item still reaches the superclass.
				if (!refreshLayout.isRefreshing())
				{
					progressBar.setVisibility( View.VISIBLE );
					refreshLayout.setRefreshing( true );
					webView.reload();
					startRefreshTimeout();
				}
				break;
		}
		return super.onOptionsItemSelected( item );
	}
}
