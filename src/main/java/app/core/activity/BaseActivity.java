/*
 * Applies a status bar color each time a layout is set, and owns one loading dialog that
 * showLoading and dismissLoading share. Both loading methods post their work to the UI thread, so
 * any thread may call them. showLoading creates the dialog on first use and reuses it on later
 * calls.
 */
package app.core.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quarero.dr.novatek.wh.R;

import ui.dialog.LoadingDialog;
import ui.statusbar.StatusBarHelper;

abstract public class BaseActivity extends AppCompatActivity {

	/**
	 * Holds the last color passed to StatusBarHelper. Each setContentView variant overwrites it
	 * before applying the color.
	 */
	public int statusBarColor = -15851706; 
	
	public LoadingDialog loadingDialog;
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The theme color is resolved on every call and stored in statusBarColor inside the same
		// expression.
		StatusBarHelper.setColor(this, statusBarColor = ContextCompat.getColor(this, R.color.base_theme_color));
	}
	
	public void setContentViewWithColor(int layoutResID, int color) {
		super.setContentView(layoutResID);
		StatusBarHelper.setColor(this, statusBarColor = color);
	}
	
	public void showLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Showing is skipped on a finishing activity because its window is about to go
				// away.
				if (BaseActivity.this.isFinishing()) {
					return;
				}
				
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(BaseActivity.this, null);
				}
				
				loadingDialog.show();
			}
		});
		
	}
	
	public void dismissLoading() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Dismiss is skipped only once destroyed, when the window is already gone; a
				// finishing activity still dismisses, so the dialog does not outlive it.
				if (BaseActivity.this.isDestroyed()) {
					return;
				}
				
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}
	
}
