/*
 * Lists the bundled open-source licenses. On creation it sets up the toolbar and a RecyclerView
 * with an OssAdapter, then starts a loader whose background task reads the raw oss resource and
 * splits it into name and text entries. Loader callbacks move the results into the adapter and
 * toggle the progress view, which is shown while loading or after a reset and hidden once data
 * arrives. The loader is destroyed along with the activity.
 */
package com.motorola.ptt.about;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class OssListActivity extends BaseActivity
    implements LoaderManager.LoaderCallbacks<List<OssItem>> {
  private static final int OSS_LIST_LOADER = 0;

  private OssAdapter mOssAdapter;
  private View mProgressView;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_oss_list);

    final Toolbar toolbar = (Toolbar) findViewById(com.motorola.mototalk.R.id.tool_bar);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    mOssAdapter = new OssAdapter();
    mProgressView = findViewById(com.motorola.mototalk.R.id.progress_bar);

    final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.oss_list);
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(mOssAdapter);
    // Reuses a surviving loader with this id if there is one; otherwise it calls onCreateLoader.
    getLoaderManager().initLoader(OSS_LIST_LOADER, null, this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getLoaderManager().destroyLoader(OSS_LIST_LOADER);
  }

  @Override
  public Loader<List<OssItem>> onCreateLoader(final int id, final Bundle args) {
    // Progress is shown here because this runs only when a new loader is made.
    mProgressView.setVisibility(View.VISIBLE);
    return new LicenseReaderTask(getApplicationContext());
  }

  @Override
  public void onLoadFinished(final Loader<List<OssItem>> loader, final List<OssItem> data) {
    mOssAdapter.setOssItems(data);
    mProgressView.setVisibility(View.GONE);
  }

  @Override
  public void onLoaderReset(final Loader<List<OssItem>> loader) {
    // Drops the old list before the loader's data goes away, and shows progress until a new load
    // delivers.
    mOssAdapter.clear();
    mProgressView.setVisibility(View.VISIBLE);
  }

  private static class LicenseReaderTask extends AsyncTaskLoader<List<OssItem>> {
    private static final String TAG = "LicenseReaderTask";

    LicenseReaderTask(final Context context) {
      super(context);
      // Marks the content as changed so that the first onStartLoading starts a load.
      onContentChanged();
    }

    @Override
    protected void onStartLoading() {
      // takeContentChanged also clears the flag, so later starts with no new change load nothing.
      if (takeContentChanged()) {
        forceLoad();
      }
    }

    @Override
    protected void onStopLoading() {
      cancelLoad();
    }

    @Override
    public List<OssItem> loadInBackground() {
      final Context mainApp = MainApp.getInstance();
      final StringBuilder builder = new StringBuilder();
      final InputStream inputStream = mainApp.getResources().openRawResource(R.raw.oss);
      final BufferedReader bufferedReader =
          new BufferedReader(new InputStreamReader(inputStream));
      try {
        while (true) {
          final String line = bufferedReader.readLine();
          if (line == null) {
            break;
          }
          builder.append(line).append("\n");
        }
      } catch (final IOException e) {
        // On a read error the loop stops, and whatever was read so far is still parsed below.
        OLog.e(TAG, "Fail to read license file.");
      } finally {
        try {
          inputStream.close();
        } catch (final IOException ignore) {
          // Do nothing
        }
      }

      // Entries are separated by runs of '=' as: header, name, content, name, content, ...
      final String[] data = String.valueOf(builder).split("(=)\\1+");
      final List<OssItem> ossItems = new ArrayList<>();
      // Two or more '=' in a row split the text, but a single '=' does not. Index 0 is skipped as
      // the header, and each pass consumes two parts. For the lines hdr, ===, A, ====, licA, the
      // parts are hdr, A and licA, which gives one item named A. Entries with an empty name or
      // text after trimming are dropped.
      for (int i = 1; i < data.length; i++) {
        final String name = getSafeString(data, i++);
        final String content = getSafeString(data, i);
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(content)) {
          ossItems.add(new OssItem(name, content));
        }
      }

      return ossItems;
    }
  }

  /**
   * Returns the trimmed part at index, or an empty string when index is past the end, which
   * happens when the last name has no text after it.
   */
  private static String getSafeString(String[] data, int index) {
    return index < data.length ? data[index].trim() : "";
  }
}
