/*
 * Keeps up to four WebView-backed views laid over another view, placing each from float records
 * that JEngine supplies once per Choreographer frame. createView wraps a pooled or new WebView in
 * a Holder and starts the frame loop. doFrame polls records into mFloats, matches each to a holder
 * by id and passes it to _Apply, which sets size, translation, scale, clip, corner outline, alpha
 * and the interactive flag. dispatchTouchEvent hit-tests new gestures against the visible rect
 * that _Apply stores. destroyView packs the holder array and pools or destroys the WebView, while
 * pause and resume stop and restart the frame loop.
 */
package com.quavimex.rlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Locale;

/// Embeds WebViews above the engine's surface, one per engine native view, and drives their
/// rect / transform / alpha from the engine's per-frame records.
///
/// Each frame the host pulls one fixed-stride record (F_COUNT floats) per live view from the
/// engine and applies it as translation, scale, clip, outline and alpha; unchanged records are
/// skipped. destroyView removes the holder, detaches the WebView, blanks it and keeps one
/// instance in a pool so the next view can reuse it instead of constructing a new one.
public class JNativeViewHost extends FrameLayout implements Choreographer.FrameCallback {

    // per-view record layout shared with the engine
    private static final String TAG = "JNativeViewHost";
    /**
     * Fixed capacity of mHolders and of the poll buffer; createView reports any further view gone
     * instead of growing.
     */
    private static final int MAX_VIEWS = 4;
    /**
     * Floats per record: record i starts at mFloats[i * F_COUNT], so the third record (i = 2)
     * starts at index 30.
     */
    private static final int F_COUNT = 15;
    /**
     * Indices within one record; F_ID holds the view id as a float, which doFrame casts back to
     * int.
     */
    private static final int F_ID = 0, F_CONTENT_X = 1, F_CONTENT_Y = 2, F_CONTENT_W = 3,
            F_CONTENT_H = 4, F_LAYOUT_W = 5, F_LAYOUT_H = 6, F_CLIP_L = 7, F_CLIP_T = 8,
            F_CLIP_R = 9, F_CLIP_B = 10, F_CORNER_RADIUS = 11, F_CORNER_MASK = 12,
            F_PRESENTATION = 13, F_INTERACTIVE = 14;
    /**
     * Values of F_PRESENTATION: _Apply hides the view on 0, draws it at alpha 0.01 on 1, and only
     * 2 can make it interactive.
     */
    private static final int PRESENTATION_HIDDEN = 0, PRESENTATION_PRELOAD = 1, PRESENTATION_SHOWN = 2;
    /**
     * Either of bits 1 and 2 counts as top and either of 4 and 8 as bottom, so CORNER_OUTLINE
     * rounds whole top or bottom pairs, never a single corner.
     */
    private static final int CORNER_TOP = 1 | 2, CORNER_BOTTOM = 4 | 8;

    /// One embedded view: a FrameLayout container holding a full-size WebView. The container is
    /// positioned by translation and scale from the engine's record; its size only changes when
    /// the rounded layout size does. It takes no input until the engine reports it shown and
    /// interactive (`bInteractive`). All Holder state is touched on the UI thread only.
    public static final class Holder extends FrameLayout {
        /**
         * Engine id that _Find and doFrame match records against; fixed for the holder's life.
         */
        final int id;
        /**
         * Set to null by destroyView and by onRenderProcessGone, so every user checks it before
         * calling into it.
         */
        WebView web;
        /**
         * Script that onActivityPause runs in the page before pausing it; an empty string means
         * none.
         */
        String sLifecycleScript = "";
        /**
         * Compared case-insensitively by EmbedClient; null after loadHTML without a base URL, so
         * then no target counts as the same host.
         */
        String sLastHost;    /// host of the last URL loaded into this view
        /**
         * One rect reused for every clip update instead of allocating a new one per apply.
         */
        final Rect rClip = new Rect();
        // Dirty tracking: per-tick records are mostly unchanged, so apply only when something did.
        final float[] aApplied = new float[F_COUNT];
        boolean bApplied = false;
        /**
         * Starts at 0, so the first shown record always replaces the 1x1 params that createView
         * sets.
         */
        int iLayoutW = 0, iLayoutH = 0; /// last integer layout size applied
        /**
         * Outline radius in layout-local units and its corner mask, read by CORNER_OUTLINE and
         * compared in _ApplyCorners.
         */
        float fOutlineRadius = 0.0f;
        int iOutlineMask = 0;
        /// The visible rect exactly as the engine computed it -- shared by the clip and hit-testing.
        float fVisL = 0.0f, fVisT = 0.0f, fVisR = 0.0f, fVisB = 0.0f;
        boolean bInteractive = false; /// shown AND marked interactive by the engine

        public Holder(Context context, int id) {
            super(context);
            this.id = id;
            setVisibility(View.INVISIBLE); /// no content until the engine shows it
            setBackgroundColor(0xFF000000);
            /// pivot 0/0 makes scale grow down-right from the origin, so the engine rect maps
            /// directly onto translation + scale.
            setPivotX(0.0f);
            setPivotY(0.0f);
            /// keep focus out of the web view
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            // Below P no provider is set, and _Apply never calls _ApplyCorners there, so corners
            // stay square.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                setOutlineProvider(CORNER_OUTLINE); /// corner radius rides the outline
        }
    }

    /// outline provider rounding only the corner clusters flagged in iOutlineMask; the other
    /// edge is pushed out by the radius so its corners stay square
    private static final ViewOutlineProvider CORNER_OUTLINE = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            // Only Holders install this provider, so the cast holds.
            final Holder h = (Holder) view;
            final float r = h.fOutlineRadius;
            // A zero radius gives an empty outline; _ApplyCorners also turns clipToOutline off in
            // that case.
            if (r <= 0.0f) {
                outline.setEmpty();
                return;
            }
            final int w = view.getWidth(), hgt = view.getHeight();
            final boolean top = (h.iOutlineMask & CORNER_TOP) != 0;
            final boolean bot = (h.iOutlineMask & CORNER_BOTTOM) != 0;
            // Example: r = 6.4 gives ir = 7; for top-only on a 100x50 view the rect is 0,0 to
            // 100,57, so its bottom corners fall outside the view and the visible bottom edge
            // stays square.
            final int ir = (int) Math.ceil(r);
            if (top && !bot) outline.setRoundRect(0, 0, w, hgt + ir, r);      // top corners only
            else if (bot && !top) outline.setRoundRect(0, -ir, w, hgt, r);   // bottom corners only
            else outline.setRoundRect(0, 0, w, hgt, r);                      // all corners
        }
    };

    /**
     * A pooled view whose about:blank load has not finished stays in the pool and a fresh WebView
     * is built with the embed client, chrome client, settings and bridge; a reused view already
     * carries all of these from when it was built.
     */
    private WebView _TakeWebView() {
        if (mPooledWeb != null && mbPooledBlanked) {
            // reuse the pooled view only once its about:blank load has finished, so no stale
            // content can show
            final WebView reused = mPooledWeb;
            mPooledWeb = null;
            reused.onResume();
            return reused;
        }
        final WebView web = new WebView(getContext());
        web.setBackgroundColor(0xFF000000);
        web.setWebViewClient(new EmbedClient());
        web.setWebChromeClient(new WebChromeClient()); /// required for JS dialogs
        final WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on so pages can use the miMindPlayer bridge and
        // evaluate() can run script.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Media may start playing without a tap in the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Each WebView gets its own PageBridge instance; a pooled view keeps the one it was built
        // with.
        web.addJavascriptInterface(new PageBridge(), "miMindPlayer");
        return web;
    }

    /// page->engine channel for embedded web views, exposed to pages as window.miMindPlayer.
    public static final class PageBridge {
        private PageBridge() {}

        /**
         * WebView calls bridge methods on a background thread, not the UI thread; the message goes
         * to JEngine unchanged.
         */
        @JavascriptInterface
        public void onMessage(String message) {
            JEngine.onNativeViewMessage(message);
        }
    }

    /// keeps navigation inside the view: main-frame navigations to about: or to the host of the
    /// last loaded page stay internal. Links to other hosts go to the OS default browser
    /// (http/https only); other schemes are dropped.
    public final class EmbedClient extends WebViewClient {
        private EmbedClient() {}

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the pooled view finishing about:blank marks the pool usable; other page
            // finishes are ignored.
            if (view == mPooledWeb && "about:blank".equals(url)) mbPooledBlanked = true;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            /// renderer crashed / was killed: drop the dead WebView and tell the engine the view
            /// is gone -- returning false would kill the whole app here instead
            Log.w(TAG, "render process gone");
            // After this the holder stays in mHolders with no WebView, so evaluate, loads and
            // pause skip it until destroyView removes it.
            final Holder holder = _FindByWeb(view);
            if (holder != null) holder.web = null;
            // A dead pooled view must never be handed out again by _TakeWebView.
            if (view == mPooledWeb) mPooledWeb = null;
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            view.destroy();
            if (holder != null) JEngine.onNativeViewGone(holder.id);
            return true; // handled: never crash for a child process
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
            // Subframe navigations are never intercepted.
            if (!request.isForMainFrame()) return false;
            final Uri target = request.getUrl();
            // A URL without a scheme yields an empty string, which matches nothing below and is
            // absorbed.
            final String sScheme = target.getScheme() != null ? target.getScheme().toLowerCase(Locale.ROOT) : "";
            final Holder holder = _FindByWeb(webview);
            // Same host only when the holder is found and a host was recorded; a recorded host foo
            // matches a target host FOO.
            final boolean bSameHost = holder != null && holder.sLastHost != null
                    && holder.sLastHost.equalsIgnoreCase(target.getHost());
            if (sScheme.equals("about") || bSameHost) return false; // internal

            /// http(s) link to another host: open it in the OS default browser
            if (sScheme.equals("http") || sScheme.equals("https")) {
                try {
                    // The host's context is the activity passed to the constructor, so the browser
                    // starts from that activity.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException ex) {
                    Log.w(TAG, "no browser for the link: " + ex);
                }
            }
            return true; /// either way the link is absorbed -- the view never navigates away
        }
    }

    /**
     * Live holders occupy indices 0 to mCount-1; destroyView keeps them packed by moving the last
     * one into the gap, so their order can change.
     */
    private final Holder[] mHolders = new Holder[MAX_VIEWS];
    private int mCount = 0;
    /**
     * Single-slot pool: at most one spare WebView is kept, and mbPooledBlanked becomes true only
     * in onPageFinished.
     */
    private WebView mPooledWeb = null;
    private boolean mbPooledBlanked = false;

    /**
     * Filled by JEngine.pollNativeViews each frame, with room for MAX_VIEWS records.
     */
    private final float[] mFloats = new float[MAX_VIEWS * F_COUNT];
    /**
     * True while a frame callback is posted, so _ArmFrame never posts twice.
     */
    private boolean mbFrameArmed = false;
    private boolean mbResumed;

    public JNativeViewHost(JMainActivity activity, View view, boolean bResumed) {
        super(activity);
        mbResumed = bResumed;

        // Clears the will-not-draw flag so this layout's own drawing is not skipped.
        setWillNotDraw(false);
        /// never split one pointer across siblings, here or in the parent of the given view
        setMotionEventSplittingEnabled(false);
        // The given view is only used to reach its parent; it is never added to this host.
        final ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.setMotionEventSplittingEnabled(false);
    }

    public void createView(int id) {
        // The id is not stored, so later calls for it find no holder and do nothing.
        if (mCount == MAX_VIEWS) { JEngine.onNativeViewGone(id); return; } /// full: report the view gone
        try {
            final Holder holder = new Holder(getContext(), id);
            holder.web = _TakeWebView();
            // The WebView fills the holder, so it is laid out at the holder's integer layout size
            // and the holder's scale stretches it onto the engine rect.
            holder.addView(holder.web, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Holder sits 1x1 at the top left and stays invisible until the first shown record
            // sets its real size in _Apply.
            addView(holder, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
            mHolders[mCount++] = holder;
            // Posts a frame unless one is posted or the host is paused; onActivityResume arms it
            // in that case.
            _ArmFrame();
        } catch (RuntimeException ex) {
            /// WebView creation can fail -- fail this ONE view cleanly, never the engine
            Log.w(TAG, "createView failed: " + ex);
            JEngine.onNativeViewGone(id);
        }
    }

    public void destroyView(int id) {
        final Holder holder = _Find(id);
        if (holder == null) return;
        // Swap-remove: with three holders and the target at index 0, the holder at index 2 moves
        // to 0 and slot 2 is cleared.
        for (int i = 0; i < mCount; ++i) if (mHolders[i] == holder) {
            mHolders[i] = mHolders[--mCount];
            mHolders[mCount] = null;
            break;
        }

        // Hide and detach the holder.
        holder.setVisibility(View.INVISIBLE);
        removeView(holder);

        final WebView web = holder.web;
        holder.web = null;
        if (web != null) {
            // Detached first so the WebView can later be added to a new holder.
            holder.removeView(web);
            // blank the page, then pool it (or destroy it when the pool is already taken)
            web.stopLoading();
            // Its completion reaches onPageFinished, which marks the pooled view ready.
            web.loadUrl("about:blank");
            if (mPooledWeb == null) {
                mPooledWeb = web;
                // reusable only after onPageFinished reports the about:blank load
                mbPooledBlanked = false;
            } else {
                // The pool slot is taken, so this view is destroyed right after its blank load is
                // requested.
                web.destroy();
            }
        }
        // No views left: stop polling JEngine.
        if (mCount == 0) _DisarmFrame();
    }

    // Keep WebView interaction bounded to the visible rectangle: without this hit rejection,
    // ACTION_DOWN anywhere inside the host reaches it. Once a gesture has started inside, the
    // rest of it is delivered normally.
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN is tested; returning false declines the whole gesture, so the parent
        // offers it to other views and its later events do not come here.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                && !_IsInteractiveAt(e.getX(), e.getY()))
            return false;
        return super.dispatchTouchEvent(e);
    }

    // ---- per-frame sync (UI thread): pull engine records, apply to view properties ----

    /// Requests the next vsync only while resumed and at least one view exists.
    private void _ArmFrame() {
        // Also called at the end of every doFrame, so the loop keeps running one frame at a time
        // until paused or empty.
        if (mbFrameArmed || !mbResumed || mCount == 0) return;
        mbFrameArmed = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void _DisarmFrame() {
        if (!mbFrameArmed) return;
        mbFrameArmed = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Cleared first because this posted callback has now fired; _ArmFrame at the end posts the
        // next one.
        mbFrameArmed = false;
        if (!mbResumed || mCount == 0) return;
        // Returns how many records were written; a record whose id has no holder is skipped.
        final int iCount = JEngine.pollNativeViews(mFloats);
        for (int i = 0; i < iCount; ++i) {
            final int iBase = i * F_COUNT;
            final Holder holder = _Find((int) mFloats[iBase + F_ID]);
            if (holder != null) _Apply(holder, mFloats, iBase);
        }
        _ArmFrame();
    }

    public void evaluate(int id, String code) {
        final Holder holder = _Find(id);
        // Unknown id or dead renderer: the script is dropped, and its result is never collected.
        if (holder == null || holder.web == null) return;
        holder.web.evaluateJavascript(code, null);
    }

    public void setLifecycleScript(int id, String code) {
        final Holder holder = _Find(id);
        // Only stored here; onActivityPause runs it.
        if (holder != null) holder.sLifecycleScript = code;
    }

    public void loadURL(int id, String url) {
        final Holder holder = _Find(id);
        if (holder != null && holder.web != null) {
            // The host is recorded before loading, so the first shouldOverrideUrlLoading for this
            // load already sees it.
            holder.sLastHost = Uri.parse(url).getHost();
            holder.web.loadUrl(url);
        }
    }

    public void loadHTML(int id, String html, String baseUrl) {
        final Holder holder = _Find(id);
        if (holder != null && holder.web != null) {
            // Without a base URL no host is kept, so every main-frame http or https navigation
            // goes to the external browser.
            holder.sLastHost = baseUrl != null ? Uri.parse(baseUrl).getHost() : null;
            holder.web.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
    }

    public void onActivityPause() {
        // Cleared before disarming, so a frame that is already running returns early in doFrame.
        mbResumed = false;
        _DisarmFrame();
        for (int i = 0; i < mCount; ++i) {
            /// run the page's lifecycle script before the webview is paused
            final Holder holder = mHolders[i];
            if (holder.web != null) {
                // The script is queued before onPause, but with no callback nothing waits for it
                // to finish.
                if (!holder.sLifecycleScript.isEmpty()) holder.web.evaluateJavascript(holder.sLifecycleScript, null);
                holder.web.onPause();
            }
        }
    }

    public void onActivityResume() {
        mbResumed = true;
        for (int i = 0; i < mCount; ++i) {
            if (mHolders[i].web != null) mHolders[i].web.onResume();
        }
        _ArmFrame(); /// pick up any moves that landed while paused
    }

    private Holder _Find(int id) {
        // Linear scan over at most MAX_VIEWS holders.
        for (int i = 0; i < mCount; ++i) if (mHolders[i].id == id) return mHolders[i];
        return null;
    }

    private Holder _FindByWeb(WebView web) {
        for (int i = 0; i < mCount; ++i) if (mHolders[i].web == web) return mHolders[i];
        return null;
    }

    /**
     * Hidden holders have bInteractive cleared by _Apply, so only shown, interactive rects can
     * accept a new gesture.
     */
    private boolean _IsInteractiveAt(float x, float y) {
        for (int i = 0; i < mCount; ++i) {
            final Holder holder = mHolders[i];
            if (!holder.bInteractive) continue;
            if (x >= holder.fVisL && x < holder.fVisR && y >= holder.fVisT && y < holder.fVisB)
                return true;
        }
        return false;
    }

    /**
     * Applies one record starting at f[base] onto the holder's view properties.
     */
    private void _Apply(Holder holder, float[] f, int base) {
        boolean bSame = holder.bApplied;
        // Exact float comparison over all F_COUNT fields, including the id.
        for (int i = 0; bSame && i < F_COUNT; ++i) bSame = holder.aApplied[i] == f[base + i];
        if (bSame) return; /// steady frame: record resent unchanged, nothing to do
        // Stored before validation, so an unchanged hidden record is also skipped on later frames.
        System.arraycopy(f, base, holder.aApplied, 0, F_COUNT);
        holder.bApplied = true;

        final float fContentX = f[base + F_CONTENT_X], fContentY = f[base + F_CONTENT_Y];
        final float fLayoutW = f[base + F_LAYOUT_W], fLayoutH = f[base + F_LAYOUT_H];
        // The scale maps layout size onto the content rect: layout 400x300 drawn as 200x150 gives
        // 0.5 on both axes.
        final float fScaleX = f[base + F_CONTENT_W] / fLayoutW, fScaleY = f[base + F_CONTENT_H] / fLayoutH;

        /// hide when hidden, with an unset size, or with a non-positive / infinite scale --
        /// never let such a scale reach the view
        if (f[base + F_PRESENTATION] == PRESENTATION_HIDDEN || fLayoutW <= 0.0f || fLayoutH <= 0.0f ||
                fScaleX <= 0.0f || fScaleY <= 0.0f || Float.isInfinite(fScaleX) || Float.isInfinite(fScaleY)) {
            // A hidden view also stops accepting new gestures.
            holder.bInteractive = false;
            if (holder.getVisibility() != View.INVISIBLE) holder.setVisibility(View.INVISIBLE);
            return;
        }

        /// resize only when the rounded layout size actually changes
        final int iLayoutW = Math.round(fLayoutW), iLayoutH = Math.round(fLayoutH);
        if (iLayoutW != holder.iLayoutW || iLayoutH != holder.iLayoutH) {
            holder.iLayoutW = iLayoutW;
            holder.iLayoutH = iLayoutH;
            // The params exist because createView added the holder with FrameLayout.LayoutParams.
            final ViewGroup.LayoutParams params = holder.getLayoutParams();
            params.width = iLayoutW;
            params.height = iLayoutH;
            holder.setLayoutParams(params);
        }
        // With the pivot at 0,0 the holder's top left lands at the content x and y, and its scaled
        // size equals the content size.
        holder.setTranslationX(fContentX);
        holder.setTranslationY(fContentY);
        holder.setScaleX(fScaleX);
        holder.setScaleY(fScaleY);

        /// ONE visible rect drives both the clip and touch hit-testing, so they never disagree.
        /// The clip is the rect converted into layout-local units.
        final float fClipL = f[base + F_CLIP_L], fClipT = f[base + F_CLIP_T];
        final float fClipR = f[base + F_CLIP_R], fClipB = f[base + F_CLIP_B];
        /// outward rounding keeps the clip a superset of the target rect
        holder.rClip.set(
                (int) Math.floor((fClipL - fContentX) / fScaleX),
                (int) Math.floor((fClipT - fContentY) / fScaleY),
                (int) Math.ceil((fClipR - fContentX) / fScaleX),
                (int) Math.ceil((fClipB - fContentY) / fScaleY));
        // Clip bounds are in the holder's unscaled local coordinates.
        holder.setClipBounds(holder.rClip);
        // The host-space rect is stored unconverted for _IsInteractiveAt.
        holder.fVisL = fClipL; holder.fVisT = fClipT;
        holder.fVisR = fClipR; holder.fVisB = fClipB;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            _ApplyCorners(holder, f[base + F_CORNER_RADIUS], (int) f[base + F_CORNER_MASK], fScaleX, fScaleY);
        // Preload is drawn at alpha 0.01 instead of being made invisible; any other non-zero
        // presentation value draws fully opaque.
        holder.setAlpha(f[base + F_PRESENTATION] == PRESENTATION_PRELOAD ? 0.01f : 1.0f);
        // Only a presentation of exactly 2 with a non-zero interactive field lets new touches in.
        holder.bInteractive = f[base + F_PRESENTATION] == PRESENTATION_SHOWN && f[base + F_INTERACTIVE] != 0.0f;
        if (holder.getVisibility() != View.VISIBLE) holder.setVisibility(View.VISIBLE);
    }

    /// rounds only the clusters in the mask via the outline (P+); the radius is divided by the
    /// mean scale so it keeps its on-screen size after the view is scaled
    private void _ApplyCorners(Holder holder, float fRadiusOnScreen, int iMask, float fScaleX, float fScaleY) {
        // Example: radius 12 with scales 0.5 and 0.5 gives 24 local units, which the scale brings
        // back to 12 on screen.
        final float fRadius = fRadiusOnScreen > 0.0f ? fRadiusOnScreen * 2.0f / (fScaleX + fScaleY) : 0.0f;
        // Changes under half a unit with the same mask and clip state are skipped, so small float
        // drift does not re-outline every frame.
        if (Math.abs(fRadius - holder.fOutlineRadius) < 0.5f && iMask == holder.iOutlineMask
                && (fRadius > 0.0f) == holder.getClipToOutline()) return; /// steady frame
        holder.fOutlineRadius = fRadius;
        holder.iOutlineMask = iMask;
        // Clipping to the outline rounds the WebView's content as well as the black background.
        holder.setClipToOutline(fRadius > 0.0f);
        // Makes the platform call CORNER_OUTLINE again with the updated fields.
        holder.invalidateOutline();
    }
}
