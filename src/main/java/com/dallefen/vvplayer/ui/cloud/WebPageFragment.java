/*
 * Runs an in-app browser that records every resource URL a page requests, keeps those that pass
 * the user's URL filters, and lets the user copy, download or play a chosen one. The browse button
 * loads the typed address into a WebView whose client hands each requested URL to the main thread
 * through MyHandler. There filterUrl runs the path against the stored DbWebFilter chain and
 * appends hits to listUrl, which PageUrlAdapter shows. Page start and finish events also go
 * through MyHandler to refresh the back and forward arrows and to store the page in the history
 * table. Favorites, history, filters and downloads are rows stored through LitePal's DataSupport
 * and keyed by the current GlobalConfig user name.
 */
package com.dallefen.vvplayer.ui.cloud;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallefen.vvplayer.R;
import com.dallefen.vvplayer.data.GlobalConfig;
import com.dallefen.vvplayer.db.DbVodDownload;
import com.dallefen.vvplayer.db.DbWebFavorite;
import com.dallefen.vvplayer.db.DbWebFilter;
import com.dallefen.vvplayer.db.DbWebHistory;
import com.dallefen.vvplayer.service.DownloadStatus;
import com.dallefen.vvplayer.util.FilterUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.litepal.crud.DataSupport;

/**
 * All views and lists are created in onCreateView, so every method below that touches a view or
 * listUrl expects onCreateView to have run first.
 */
public class WebPageFragment extends Fragment {

    private static final String TAG = "WebPageFragment";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Message codes for MyHandler. They are a separate number space from the request codes below,
     * so the overlap of values does not matter.
     */
    private static final int UPDATE_NAV_STATUS = 2;
    private static final int RECORD_WEB_PAGE = 3;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int WEB_HISTORY = 1;
    private static final int WEB_FAVORITE = 2;
    private static final int FILTER_LIST = 3;
    /**
     * Static, and replaced with a new MyHandler each time onCreateView runs. The WebView client
     * and the page events reach the fragment only through this reference.
     */
    private static MyHandler handler;
    private WebView webView = null;
    private EditText editText = null;
    private RecyclerView recyclerView = null;
    private PageUrlAdapter pageUrlAdapter = null;
    private ImageView imageViewNavBackward = null;
    private ImageView imageViewNavForward = null;
    private ImageView imageViewFavoriteList = null;
    private ImageView imageViewBrowseList = null;
    private ImageView imageViewFavoriteNow = null;
    private ImageView imageViewBrowseNow = null;
    /**
     * Filters used by filterUrl, ordered by timestamp ascending. Order matters because the AND/OR
     * chain is evaluated left to right. Set by initFilters and replaced by loadFilters.
     */
    private List<DbWebFilter> listFilter = null;
    /**
     * Captured URLs in the order they passed the filters. PageUrlAdapter displays this same list
     * object, so every change must be followed by an adapter notify call on the main thread.
     */
    private List<PageUrl> listUrl = null;
    private ImageView imageViewFilters = null;
    private ImageView imageViewCopyUrl = null;
    private ImageView imageViewDownloadVideo = null;
    private ImageView imageViewPlayVideo = null;
    private ImageView imageViewPlayVR1 = null;
    private ImageView imageViewPlayVR2 = null;
    private int mColumnCount = 3;

    public WebPageFragment() {
    }

    /**
     * Stores the column count in the fragment arguments so that onCreate can read it back when the
     * fragment is recreated.
     */
    public static WebPageFragment newInstance(int columnCount) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    /**
     * Inflates the layout, loads the filters, and wires every toolbar button. The buttons that act
     * on a captured URL (copy, download, play, VR) all read the adapter's selected position, and
     * -1 means nothing is selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();

        View view = inflater.inflate(R.layout.fragment_category_page, container, false);

        // Runs before any page can be browsed, so listFilter is never null by the time filterUrl
        // is first called.
        initFilters();

        listUrl = new ArrayList<>();
        // Created on the main thread during view creation, so its messages and posted runnables
        // run on the main thread.
        handler = new MyHandler(this);

        webView = view.findViewById(R.id.web_page);

        editText = view.findViewById(R.id.input_page_url);

        recyclerView = view.findViewById(R.id.link_url_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        pageUrlAdapter = new PageUrlAdapter(listUrl);
        recyclerView.setAdapter(pageUrlAdapter);

        // Tapping a row only marks it as selected; the toolbar buttons then act on that row.
        pageUrlAdapter.setOnItemListener(new PageUrlAdapter.OnItemListener() {
            @Override
            public void onClick(View v, int pos, PageUrl item) {
                pageUrlAdapter.setSelect(pos);
            }
        });

        imageViewBrowseNow = view.findViewById(R.id.browse_now);
        imageViewBrowseNow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "输入url，浏览网页。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        imageViewBrowseNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard left open by typing into the address field.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // Drops the previous page's captured URLs and resets the selection before a new
                // page fills the list.
                clearListUrl();

                String str = editText.getText().toString();
                Log.e(TAG, "input: " + str);
                // An empty address stops here, so the WebView is never asked to load an empty
                // string.
                if (str.length() <= 0) {
                    Toast.makeText(context, "请先输入url，然后浏览... " + str, Toast.LENGTH_SHORT).show();
                    return;
                }

                ImageView img = (ImageView) v;
                Drawable drawable = img.getDrawable();
                // Plays the button's drawable as click feedback, but only when it is an animated
                // drawable.
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }

                // Sets the star to filled or outlined depending on whether the typed address is
                // already a favorite of the current user.
                if (getFavorite(str)) {
                    imageViewFavoriteNow.setImageResource(R.drawable.ic_star_black_24dp);
                } else {
                    imageViewFavoriteNow.setImageResource(R.drawable.ic_star_border_black_24dp);
                }

                Toast.makeText(context, "browse -> " + str, Toast.LENGTH_SHORT).show();
                WebSettings webSettings = webView.getSettings();
                // The cache is bypassed and JavaScript and DOM storage are on, so scripted players
                // can build their pages and request their media.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setJavaScriptEnabled(true);
                // Sends a desktop browser user agent. Wide viewport with overview mode then scales
                // the desktop layout to fit the screen, and zoom lets the user enlarge it.
                webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36");
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                webSettings.setDomStorageEnabled(true);

                webView.requestFocusFromTouch();
                webView.loadUrl(str);
                // Each browse click installs a new client. All of its state lives in the
                // fragment's listUrl and listFilter, so nothing carries over inside the client
                // itself.
                webView.setWebViewClient(new WebViewClient() {
                    // Tests a single filter against the URL's path only; the scheme, host and
                    // query are ignored. The path passes when it contains filter.filter as a
                    // substring or matches it in full as a regex, and a not filter inverts the
                    // result.
                    public boolean filter_url(String url, DbWebFilter filter) {
                        boolean ret = false;

                        Uri uri = Uri.parse(url);
                        String path = uri.getPath();
                        // an opaque URL such as "data:image/png;base64,..." has no path to filter
                        if (path == null) {
                            return false;
                        }
                        try {
                            // Because of short-circuiting, matches runs only when the substring
                            // test fails. A pattern that is not a valid regex can therefore still
                            // hit by substring. Example: filter ".mp4" and path "/v/a.mp4" hit
                            // through indexOf; filter ".*\.m3u8" and path "/live/x.m3u8" hit
                            // through matches.
                            if (path.indexOf(filter.filter) >= 0
                                    || path.matches(filter.filter)) {
                                ret = true;
                            }
                        } catch (PatternSyntaxException e) {
                            // not a regex, such as "*.mp4": only the substring test applies
                        }

                        // The inversion happens after both tests, so a not filter passes every
                        // path that neither contains nor matches its pattern.
                        if (filter.not) {
                            ret = !ret;
                        }

                        Log.e(TAG, "ret=["+ret+"], filter=["+filter.filter+"], url=["+url+"]");
                        return ret;
                    }

                    // Runs on the main thread through handler.post. It decides whether a requested
                    // URL joins listUrl and records which filter first made the running result
                    // true.
                    public void filterUrl(String url) {
                        // Skips a URL only when it equals the last one added, so only back-to-back
                        // repeats are dropped. Example: a, a, b, a adds a, b, a.
                        if (listUrl.size() > 0) {
                            String lastUrl = listUrl.get(listUrl.size()-1).url;
                            if (lastUrl.equals(url)) {
                                return;
                            }
                        }

                        DbWebFilter hit_f = null;

                        // With no filters loaded, nothing is captured at all.
                        if (listFilter.size() == 0) {
                            return;
                        }

                        // the first filter always applies; the following ones are chained with AND/OR
                        DbWebFilter f = listFilter.get(0);
                        boolean result = filter_url(url, f);
                        if (result) {
                            hit_f = f;
                        }

                        // Later filters fold into the running result left to right with no
                        // precedence, and disabled ones are skipped. Example: A, B(AND), C(OR)
                        // gives ((A && B) || C). When result is already false, an AND filter is
                        // not evaluated; when it is already true, an OR filter is not evaluated.
                        for (int i=1; i<listFilter.size(); ++i) {
                            f = listFilter.get(i);
                            if (f.enable) {
                                if (f.andOr) {
                                    result = result && filter_url(url, f);
                                } else {
                                    result = result || filter_url(url, f);
                                }

                                // Remembers the filter at which the running result first turned
                                // true. Example: A misses and B (OR) hits, so hit_f is B, even if
                                // a later AND filter is evaluated as well.
                                if (result && hit_f == null) {
                                    hit_f = f;
                                }
                            }
                        }

                        if (result) {
                            // Tags the captured entry with the matching filter's pattern, when one
                            // was recorded.
                            PageUrl item = new PageUrl("", url);
                            if (hit_f != null) {
                                item.filter = hit_f.filter;
                            }

                            listUrl.add(item);

                            // Runs on the main thread, so the view is told at once.
                            addUrl();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.e(TAG, "shouldOverrideUrlLoading "+url);
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
                        Log.e(TAG, "shouldInterceptRequest-1 "+url);
                        // Called on the WebView's own thread; listUrl and its adapter belong to
                        // the main thread, so the URL is filtered there.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                filterUrl(url);
                            }
                        });

                        // The base implementation returns null, which lets the WebView fetch the
                        // resource normally, so the MIME type log is reached only when a response
                        // is supplied.
                        WebResourceResponse ret = super.shouldInterceptRequest(view, url);
                        if (ret != null) {
                            String type = ret.getMimeType();
                            Log.e(TAG, "shouldInterceptRequest-1 MimeType="+type);
                        }
                        return ret;
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        Log.e(TAG, "shouldInterceptRequest-2 "+url);
                        WebResourceResponse ret = super.shouldInterceptRequest(view, request);
                        if (ret != null) {
                            String type = ret.getMimeType();
                            Log.e(TAG, "shouldInterceptRequest-2 MimeType="+type);
                        }
                        return ret;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.e(TAG, "onPageStarted "+url);
                        super.onPageStarted(view, url, favicon);

                        Message msg = new Message();
                        msg.what = UPDATE_NAV_STATUS;
                        handler.sendMessage(msg);

                        msg = new Message();
                        msg.what = RECORD_WEB_PAGE;
                        Bundle bundle = new Bundle();
                        bundle.putString("web", url);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.e(TAG, "onPageFinished "+url);
                        super.onPageFinished(view, url);

                        Message msg = new Message();
                        msg.what = UPDATE_NAV_STATUS;
                        handler.sendMessage(msg);
                    }
                });
            }
        });


        imageViewNavBackward = view.findViewById(R.id.nav_before);
        imageViewNavBackward.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "浏览网页过程中，后退。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewNavBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow icon shows whether there is history to go back to; this call itself
                // does no check.
                webView.goBack();
            }
        });

        imageViewNavForward = view.findViewById(R.id.nav_next);
        imageViewNavForward.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "浏览网页过程中，前进。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewNavForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        imageViewFavoriteList = view.findViewById(R.id.favorite_list);
        imageViewFavoriteList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "网页收藏列表。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewFavoriteList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebFavoriteActivity is expected to return the chosen page under the "address"
                // extra, which onActivityResult handles for WEB_FAVORITE.
                Intent intent = new Intent(context, WebFavoriteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "WebPageFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, WEB_FAVORITE);
            }
        });

        imageViewBrowseList = view.findViewById(R.id.browse_list);
        imageViewBrowseList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "网页浏览列表。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewBrowseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebHistoryActivity returns its chosen page the same way, handled under
                // WEB_HISTORY.
                Intent intent = new Intent(context, WebHistoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "WebPageFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, WEB_HISTORY);
            }
        });

        imageViewFavoriteNow = view.findViewById(R.id.add_favroite);
        imageViewFavoriteNow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "输入url，收藏当前网页。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Toggles the typed address between favorite and not favorite, then queries the table
        // again, so the star shows what is actually stored.
        imageViewFavoriteNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = editText.getText().toString();
                Log.e(TAG, "input: " + str);
                if (str.length() <= 0) {
                    Toast.makeText(context, "请先输入url，然后收藏...", Toast.LENGTH_SHORT).show();
                    return;
                }

                // An existing favorite is deleted; otherwise a new one is saved. recordFavorite's
                // update branch is therefore not reached from this button.
                if (getFavorite(str)) {
                    cancelFavorite(str);
                } else {
                    recordFavorite(str);
                }

                if (getFavorite(str)) {
                    imageViewFavoriteNow.setImageResource(R.drawable.ic_star_black_24dp);
                } else {
                    imageViewFavoriteNow.setImageResource(R.drawable.ic_star_border_black_24dp);
                }
            }
        });

        imageViewFilters = view.findViewById(R.id.url_filters);
        imageViewFilters.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "过滤器管理，可选择显示哪些url。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the filter editor returns, onActivityResult reloads the enabled filters.
                // Only requests made after that are judged by the new filters.
                Intent intent = new Intent(context, WebFilterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("in", "WebPageFragment");
                intent.putExtras(bundle);
                startActivityForResult(intent, FILTER_LIST);
            }
        });

        imageViewCopyUrl = view.findViewById(R.id.url_copy);
        imageViewCopyUrl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "下表中，选中url，拷贝url。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewCopyUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position indexes listUrl directly, so it relies on clearListUrl resetting
                // the selection whenever the list is emptied.
                int pos = pageUrlAdapter.getSelect();
                if (pos == -1) {
                    Toast.makeText(context, "请先选择要拷贝的url。", Toast.LENGTH_SHORT).show();
                    return;
                }

                PageUrl url = listUrl.get(pos);

                ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", url.url);
                cm.setPrimaryClip(mClipData);
                Toast.makeText(context, "已拷贝: " + url.url, Toast.LENGTH_SHORT).show();
            }
        });

        imageViewDownloadVideo = view.findViewById(R.id.download_video);
        imageViewDownloadVideo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "下表中，选中url，下载视频。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // Queues the selected URL for download by adding a database row; nothing is fetched here.
        imageViewDownloadVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = pageUrlAdapter.getSelect();
                if (pos == -1) {
                    Toast.makeText(context, "请先选择要下载的url。", Toast.LENGTH_SHORT).show();
                    return;
                }

                PageUrl url = listUrl.get(pos);
                recordDownload(url.url);
            }
        });

        imageViewPlayVideo = view.findViewById(R.id.play_video);
        imageViewPlayVideo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "下表中，选中url，播放视频。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = pageUrlAdapter.getSelect();
                if (pos == -1) {
                    Toast.makeText(context, "请先选择要播放的url。", Toast.LENGTH_SHORT).show();
                    return;
                }

                PageUrl url = listUrl.get(pos);
                // Each play button passes the selected URL as the "url" extra to its own player
                // activity: flat video here, then VR panorama and VR split screen below.
                Intent intent = new Intent(context, NetVideoPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", url.url);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        imageViewPlayVR1 = view.findViewById(R.id.play_vr1);
        imageViewPlayVR1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "下表中，选中url，播放视频--VR全景。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewPlayVR1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = pageUrlAdapter.getSelect();
                if (pos == -1) {
                    Toast.makeText(context, "请先选择要播放的url。", Toast.LENGTH_SHORT).show();
                    return;
                }

                PageUrl url = listUrl.get(pos);
                Intent intent = new Intent(context, NetVR1PlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", url.url);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        imageViewPlayVR2 = view.findViewById(R.id.play_vr2);
        imageViewPlayVR2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(context, "下表中，选中url，播放视频--VR双屏。", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        imageViewPlayVR2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = pageUrlAdapter.getSelect();
                if (pos == -1) {
                    Toast.makeText(context, "请先选择要播放的url。", Toast.LENGTH_SHORT).show();
                    return;
                }

                PageUrl url = listUrl.get(pos);
                Intent intent = new Intent(context, NetVR2PlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("url", url.url);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        // A new WebView has no history, so both arrows start in their inactive (white) look.
        changeNavStatus();
        return view;
    }

    /**
     * Black arrows mean the WebView can move in that direction and white arrows mean it cannot.
     * Called at view creation and from MyHandler on each page start and finish.
     */
    public void changeNavStatus() {
        if (webView.canGoBack()) {
            imageViewNavBackward.setImageResource(R.drawable.ic_arrow_back_black_24dp);
        } else {
            imageViewNavBackward.setImageResource(R.drawable.ic_arrow_back_white_24dp);
        }

        if (webView.canGoForward()) {
            imageViewNavForward.setImageResource(R.drawable.ic_arrow_forward_black_24dp);
        } else {
            imageViewNavForward.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
        }
    }

    /**
     * Called after filterUrl has appended to listUrl. It shows the new last row and scrolls so the
     * newest URL is visible.
     */
    public void addUrl() {
        pageUrlAdapter.notifyItemInserted(listUrl.size()-1);
        recyclerView.scrollToPosition(listUrl.size()-1);
    }

    /**
     * Resets the selection first so that no button can use a position left over from the old list,
     * then empties the list and redraws the view.
     */
    public void clearListUrl() {
        pageUrlAdapter.setSelect(-1);
        listUrl.clear();
        pageUrlAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Adds a download entry with WAIT_DOWNLOAD status for this user and URL, unless one already
     * exists. An existing entry is left unchanged, whatever its status or timestamp.
     */
    private void recordDownload(String playUrl) {
        if (playUrl == null) {
            return;
        }

        String tips = "下载："+playUrl;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;

        // Deduplication is per user: the same URL may have one row for each user name.
        DbVodDownload dbVodDownload = DataSupport.where("userName=? and url=?", userName, playUrl).findFirst(DbVodDownload.class);
        if (dbVodDownload == null) {
            dbVodDownload = new DbVodDownload();
            dbVodDownload.userName = userName;
            dbVodDownload.url = playUrl;
            dbVodDownload.downloadStatus = DownloadStatus.WAIT_DOWNLOAD.getCode();
            dbVodDownload.timestamp = System.currentTimeMillis();
            dbVodDownload.save();
            Toast.makeText(getContext(), "已添加下载: " + playUrl, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "已存在，不必重复添加！ " + playUrl, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upserts the page into the history table: a new URL gets a row, and a known URL only has its
     * timestamp moved to now. Called from MyHandler for every page start.
     */
    private void recordWebHistory(String url) {
        if (url == null) {
            return;
        }

        String tips = "记录："+url;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;

        DbWebHistory dbWebHistory = DataSupport.where("userName=? and url=?", userName, url).findFirst(DbWebHistory.class);
        if (dbWebHistory == null) {
            dbWebHistory = new DbWebHistory();
            dbWebHistory.userName = userName;
            dbWebHistory.url = url;
            dbWebHistory.timestamp = System.currentTimeMillis();
            dbWebHistory.save();
            Toast.makeText(getContext(), "已添加记录: " + url, Toast.LENGTH_SHORT).show();
        } else {
            dbWebHistory.timestamp = System.currentTimeMillis();
            dbWebHistory.save();
            Toast.makeText(getContext(), "已更新记录: " + url, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports whether the current user has the URL stored as a favorite. Null or empty input
     * returns false without querying.
     */
    private boolean getFavorite(String webUrl) {
        if (webUrl == null) {
            return false;
        }

        if (webUrl.length() <= 0) {
            return false;
        }

        String tips = "检查收藏："+webUrl;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;

        DbWebFavorite dbWebFavorite = DataSupport.where("userName=? and url=?", userName, webUrl).findFirst(DbWebFavorite.class);
        if (dbWebFavorite != null) {
            tips += ", 已存在！";
            Log.e(TAG, tips);
            return true;
        } else {
            tips += ", 不存在！";
            Log.e(TAG, tips);
            return false;
        }
    }

    /**
     * Deletes the user's favorite row for this URL if there is one; when there is none it returns
     * silently, with no toast.
     */
    private void cancelFavorite(String webUrl) {
        if (webUrl == null) {
            return;
        }

        if (webUrl.length() <= 0) {
            return;
        }

        String tips = "取消收藏："+webUrl;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;

        DbWebFavorite dbWebFavorite = DataSupport.where("userName=? and url=?", userName, webUrl).findFirst(DbWebFavorite.class);
        if (dbWebFavorite != null) {
            tips += ", 已存在！";
            Log.e(TAG, tips);

            dbWebFavorite.delete();
            Toast.makeText(getContext(), "已取消收藏: " + webUrl, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts a favorite row, or refreshes the timestamp of an existing one. Null or empty input
     * is ignored.
     */
    private void recordFavorite(String webUrl) {
        if (webUrl == null) {
            return;
        }

        if (webUrl.length() <= 0) {
            return;
        }

        String tips = "加入收藏："+webUrl;
        Log.e(TAG, tips);
        String userName = GlobalConfig.getInstance().userName;

        DbWebFavorite dbWebFavorite = DataSupport.where("userName=? and url=?", userName, webUrl).findFirst(DbWebFavorite.class);
        if (dbWebFavorite == null) {
            dbWebFavorite = new DbWebFavorite();
            dbWebFavorite.userName = userName;
            dbWebFavorite.url = webUrl;
            dbWebFavorite.timestamp = System.currentTimeMillis();
            dbWebFavorite.save();
            Toast.makeText(getContext(), "已添加收藏: " + webUrl, Toast.LENGTH_SHORT).show();
        } else {
            dbWebFavorite.timestamp = System.currentTimeMillis();
            dbWebFavorite.save();
            Toast.makeText(getContext(), "已更新收藏: " + webUrl, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the current user's enabled filters. If the user has no filters at all, it stores the
     * system filters and reloads. A user who switched every filter off keeps an empty list.
     */
    private void initFilters() {
        String userName = GlobalConfig.getInstance().userName;

        // Only enabled filters are loaded on this first attempt. The fallback below runs only when
        // the user has no filter rows at all, enabled or not.
        listFilter = DataSupport.where("userName=? AND enable=1", userName).order("timestamp asc").find(DbWebFilter.class);
        Log.e(TAG, "filter count="+listFilter.size());
        if (listFilter.size() == 0 && DataSupport.where("userName=?", userName)
                .findFirst(DbWebFilter.class) == null) { // 没有过滤器，保存系统过滤器后重新装载
            FilterUtil.saveSysFilters();

            // This reload has no enable condition, so after the system filters are stored,
            // disabled ones are loaded too. The first filter in that list is applied by filterUrl
            // even if disabled.
            listFilter = DataSupport.where("userName=?", userName).order("timestamp asc").find(DbWebFilter.class);
            Log.e(TAG, "filter count="+listFilter.size());
        }
    }

    /**
     * Reloads only the enabled filters, oldest first. The URLs already in listUrl are not filtered
     * again.
     */
    private void loadFilters() {
        String userName = GlobalConfig.getInstance().userName;

        listFilter = DataSupport.where("userName=? AND enable=1", userName).order("timestamp asc").find(DbWebFilter.class);
        Log.e(TAG, "filter count="+listFilter.size());
    }

    /**
     * resultCode is not checked; any returned Intent is acted on. History and favorites share the
     * same handling, and filters trigger a reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WEB_HISTORY) {
            Log.e(TAG, "WEB_HISTORY return");

            // The picked address is only placed in the field; the page loads when the user taps
            // browse.
            if (data != null) {
                String address = data.getStringExtra("address");
                if (address.length() > 0) {
                    editText.setText(address);
                    // Lets a long address scroll inside the field, and moves the cursor to the
                    // end.
                    editText.setMovementMethod(ScrollingMovementMethod.getInstance());
                    editText.setSelection(editText.getText().length(), editText.getText().length());
                    String str = editText.getText().toString();
                    if (getFavorite(str)) {
                        imageViewFavoriteNow.setImageResource(R.drawable.ic_star_black_24dp);
                    } else {
                        imageViewFavoriteNow.setImageResource(R.drawable.ic_star_border_black_24dp);
                    }
                    // Also copies the picked address to the system clipboard, as the toast below
                    // reports.
                    ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    ClipData mClipData = ClipData.newPlainText("Label", address);
                    cm.setPrimaryClip(mClipData);

                    Toast.makeText(getContext(), "已填空/已拷贝，url=" + address, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == WEB_FAVORITE) {
            Log.e(TAG, "WEB_FAVORITE return");

            if (data != null) {
                String address = data.getStringExtra("address");
                if (address.length() > 0) {
                    editText.setText(address);
                    editText.setMovementMethod(ScrollingMovementMethod.getInstance());
                    editText.setSelection(editText.getText().length(), editText.getText().length());
                    String str = editText.getText().toString();
                    if (getFavorite(str)) {
                        imageViewFavoriteNow.setImageResource(R.drawable.ic_star_black_24dp);
                    } else {
                        imageViewFavoriteNow.setImageResource(R.drawable.ic_star_border_black_24dp);
                    }
                    ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    ClipData mClipData = ClipData.newPlainText("Label", address);
                    cm.setPrimaryClip(mClipData);

                    Toast.makeText(getContext(), "已填空/已拷贝，url=" + address, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == FILTER_LIST) {
            Log.e(TAG, "FILTER_LIST return");

            loadFilters();
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep a destroyed
     * fragment alive. Messages that arrive after it has been collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<WebPageFragment> mFragment;

        public MyHandler(WebPageFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final WebPageFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }

            // Page events from the WebView client arrive here and run on the main thread, where
            // the fragment's views can be changed.
            switch (msg.what) {
                case UPDATE_NAV_STATUS:
                    fragment.changeNavStatus();
                    break;

                case RECORD_WEB_PAGE:
                    fragment.recordWebHistory(msg.getData().getString("web"));
                    break;

                default:
                    break;
            }
        }
    }
}
