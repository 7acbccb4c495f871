package mg.iraka.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout ne rafraîchit que si le geste commence
 * dans le header natif de l'app (premiers 75 dp). Ainsi :
 *
 *  - Un downward swipe sur le contenu de la page (cartes, listes, etc.)
 *    est TOTALEMENT IGNORÉ : le SwipeRefresh ne voit même pas l'événement.
 *  - Un downward swipe depuis le bandeau natif déclenche le refresh.
 *
 * Comportement attendu : désactiver le "pull-to-refresh" global et le
 * rendre strictement localisé au header (première zone de 75 dp).
 */
public class HeaderSwipeRefreshLayout extends SwipeRefreshLayout {

    /** Hauteur max du header natif en px — si le geste commence plus
     * bas, le SwipeRefresh ne déclenche jamais. */
    private int maxHeaderHeightPx;

    /** true si le geste courant a démarré dans la zone du header. */
    private boolean gestureStartedAtHeader = false;

    /** Coordonnée de départ du geste. */
    private float initialDownY = 0f;

    public HeaderSwipeRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public HeaderSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Converts 75 dp to pixels. For example, a density of 2.75 gives 206.25, which rounds to
        // 206 px.
        this.maxHeaderHeightPx = Math.round(75f * context.getResources().getDisplayMetrics().density);
    }

    /** Change la hauteur (en px) de la zone du header. */
    public void setMaxHeaderHeightPx(int heightPx) {
        this.maxHeaderHeightPx = heightPx;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                // Y is relative to this layout. The header band is inclusive, from 0 to
                // maxHeaderHeightPx.
                gestureStartedAtHeader = (initialDownY >= 0)
                        && (initialDownY <= maxHeaderHeightPx);
                break;

            case MotionEvent.ACTION_MOVE:
                // Si le geste commence ailleurs que dans le header, on laisse
                // la vue enfant gérer le scroll normalement.
                if (!gestureStartedAtHeader) {
                    return false;
                }
                break;

            // The flag is cleared here, so the check below returns false for UP and CANCEL and
            // super is not called for them.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                gestureStartedAtHeader = false;
                break;
        }

        // Si le geste ne commence pas dans le header, NE PAS intercepter
        // pour laisser passer les événements tactiles à la vue enfant.
        if (!gestureStartedAtHeader) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Once a gesture has started outside the header, returning false tells the framework that
        // this view does not consume its events.
        if (!gestureStartedAtHeader) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
