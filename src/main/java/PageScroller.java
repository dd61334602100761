/*
 * Runs a horizontally paged carousel held entirely in static state: scrollPos moves between page
 * positions spaced itemSize + itemGap apart, 0 for page 1 and more negative for later pages, and a
 * move past either end wraps round by scrollRange. handleKey turns presses of keys 4 and 6 into
 * one-page steps (state 1), and a held key into continuous scrolling (state 2) once its timer has
 * run out and the page has changed. startTransition starts a ramped move (state 3). Each update
 * call advances scrollPos toward targetPos, derives currentPage from it, and updates that page's
 * dialogs and the arrow sprites, which draw renders. Before the first update, loadStep 1 and 2,
 * setPages and setItemSize must have run, in that order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PageScroller
{
    /**
     * Speeds are distance per 1000 units of frame time, since update and advanceScroll divide
     * speed * nFrameTime by 1000. Each speed scales with screen width against a base of 400 and
     * has a floor: width 480 gives 480 here, 600 for midSpeed and 720 for maxSpeed.
     */
    public static final int minSpeed = Math.max(Resources.getWidth(), 400);

    /**
     * Used for continuous scrolling and when a step is pushed one page further; startTransition
     * picks its easing settings by comparing against these exact values.
     */
    public static final int midSpeed = Math.max((Resources.getWidth() * 500) / 400, 500);

    public static final int maxSpeed = Math.max((Resources.getWidth() * 600) / 400, 600);

    /**
     * Same width scaling with a base of 1500, so width 480 gives 1800.
     */
    private static final int normMidSpeed = Math.max(
        (Resources.getWidth() * 1500) / 400, 1500);

    /**
     * Speed of the running move, unsigned; advanceScroll adds the sign from direction, and every
     * finished or stopped move puts it back to minSpeed.
     */
    private static int currentSpeed = minSpeed;

    /**
     * Scroll position the running move heads for; advanceScroll ends the move once the next step
     * would reach or pass it, and update then snaps onto it. While a wrap is still pending it may
     * lie above 0 or one unit past the last page.
     */
    private static int targetPos = -1;

    /**
     * Second input to the approximate length tested in advanceScroll; startDrag and
     * startTransition set it to half the screen height, less half the first page's height, plus
     * offset.
     */
    private static int pageTop = -1;

    /**
     * When false, page 1 is the left end and the last page the right end, both for key handling
     * and for arrow drawing; setPages and setEndless set it true.
     */
    private static boolean endless;

    private static boolean wrapAround;

    /**
     * Spacing added to itemSize in every page unit; setPages sets it to 0.
     */
    private static int itemGap;

    /**
     * Set by showOverlay; it gates the arrow updates at the end of update and all drawing in draw.
     */
    private static boolean overlayActive;

    /**
     * Arrow placement for draw: 0 and 1 use the top or bottom corners of the title label's bounds,
     * 2 the screen edges.
     */
    private static int arrowMode;

    private static int itemSize;

    private static int scrollCounter;

    /**
     * Vertical adjustment that startDrag and startTransition fold into pageTop.
     */
    private static int offset;

    /**
     * Scroll position where a state 3 transition began; the ramp bands in advanceScroll are
     * measured from it.
     */
    private static int basePos;

    /**
     * Reference point for the wrap checks in update: the first crossing, while dragging is set,
     * comes half an item from it and later ones a whole item. It moves by that amount at each
     * crossing, so each crossing is seen only once.
     */
    private static int anchorPos;

    /**
     * Horizontal scroll offset. getPagePos gives 0 for page 1 and -(page - 1) * (itemSize +
     * itemGap) for later pages, so the value falls as later pages come into view.
     */
    private static int scrollPos;

    /**
     * Height of the first page dialog, captured by setPages for pageTop.
     */
    private static int firstItemHeight;

    private static int pageCount;

    /**
     * Page the current step or transition started from; advanceScroll and handleDirectionalPress
     * test it to spot moves that cross the seam between the last page and page 1.
     */
    private static int pageBeforeDrag;

    /**
     * 1-based page shown; update derives it again from scrollPos on every call while pages are
     * set.
     */
    private static int currentPage;

    /**
     * Page seen by the previous update; a difference sets pageChanged, which the hold timer needs
     * before continuous scrolling can start.
     */
    private static int previousPage;

    /**
     * True while any move is in progress; update moves scrollPos only while it is set.
     */
    private static boolean animating;

    /**
     * Motion mode: 0 idle, 1 single step from a key press, 2 continuous scrolling while a key is
     * held, 3 transition from startTransition.
     */
    private static int state;

    /**
     * True while key 4 or key 6 is down, that is, between its press and release events in
     * handleKey.
     */
    private static boolean leftHeld;

    private static boolean rightHeld;

    /**
     * Both flags are cleared by any press of either key, and update restores them only once
     * neither key is held. So each key-down starts at most one move, and a second key pressed in
     * the meantime is ignored.
     */
    private static boolean leftEnabled;

    private static boolean rightEnabled;

    /**
     * Scroll direction: 1 moves toward earlier pages (scrollPos rises), 2 toward later pages
     * (scrollPos falls), 0 none.
     */
    private static int direction;

    /**
     * Frame time left before a held key may switch to continuous scrolling; each accepted press
     * sets it to 300.
     */
    private static int holdTimer;

    private static boolean holdActive;

    /**
     * True in state 2 while scrollPos moves linearly at currentSpeed, with no target.
     */
    private static boolean continuousScroll;

    private static boolean pageChanged;

    /**
     * Scroll position of the last page, getPagePos(pageCount), set by setItemSize.
     */
    private static int minScroll;

    /**
     * Width of all pages together, pageCount units; it is added to or taken from scrollPos when a
     * move wraps round either end.
     */
    private static int scrollRange;

    /**
     * One dialog per page, indexed by currentPage - 1; releasePages calls release on each of them.
     */
    private static Dialog[] pageItems;

    /**
     * Optional second set of dialogs, indexed like pageItems and updated and reset alongside them;
     * when non-null it needs at least pageCount entries.
     */
    private static Dialog[] secondaryItems;

    private static int[] primaryIndex;

    private static int[] secondaryIndex;

    private static int[] primaryOffset;

    private static int[] secondaryOffset;

    /**
     * Only its bounds are used, to place the arrows in arrowMode 0 and 1.
     */
    private static Sprite titleLabel;

    private static Sprite leftArrow;

    private static Sprite rightArrow;

    /**
     * Set by loadStep(3); after that loadStep does nothing and getLoadSteps reports 0.
     */
    private static boolean loaded;

    /**
     * In touch mode, update lets an arrow in sprite state 4 report presses instead of animating.
     */
    private static boolean touchMode;

    /**
     * Set by update for one frame while the matching arrow is in state 4 and Touch reports a
     * press; in arrowMode 2, draw then shifts that arrow 2 pixels outward.
     */
    private static boolean leftPressed;

    private static boolean rightPressed;

    /**
     * True from the start of a step until update sees scrollPos cross half an item past anchorPos.
     * While it is set, the first wrap check comes after half an item rather than a whole one.
     */
    private static boolean dragging;

    /**
     * Number of speed-ramp bands a state 3 transition uses after leaving basePos; startTransition
     * sets 70 for maxSpeed and 0 for minSpeed and midSpeed.
     */
    private static int rampSteps;

    /**
     * Number of slow-down bands before the target; startDrag and handleDirectionalPress set 15,
     * startTransition 30 or 100.
     */
    private static int easingSteps;

    /**
     * Zero-based page that a wrapping transition aims for once the wrap has happened, or -1 when
     * the transition does not wrap.
     */
    private static int wrapDestination;

    /**
     * 4 until loadStep(3) ends the loading, 0 afterwards.
     */
    public static int getLoadSteps()
    {
        int result = 0;

        if (!loaded)
            result += 4;

        return result;
    }

    /**
     * Steps 0 to 2 load the title and arrow sprites; once step 3 has run, later calls are ignored.
     * setPages and setTouchMode use the arrows, so steps 1 and 2 must run first.
     */
    public static void loadStep(int step)
    {
        if (!loaded)
        {
            // Each step loads one sprite, so loading can be spread over several calls; steps
            // outside 0 to 3 do nothing.
            switch (step)
            {
                case 0:
                    titleLabel = new Sprite(Resources.load(131118));
                    break;
                case 1:
                    leftArrow = new Sprite(Resources.load(131124));
                    leftArrow.setState(0);
                    break;
                case 2:
                    rightArrow = new Sprite(Resources.load(131162));
                    rightArrow.setState(0);
                    break;
                case 3:
                    loaded = true;
                    break;
            }
        }
    }

    /**
     * pages must be non-null with at least one entry; its length sets pageCount and the first
     * entry's height feeds pageTop. Call setItemSize afterwards, since minScroll and
     * scrollRange use pageCount.
     */
    public static void setPages(Dialog[] pages, Dialog[] altPages)
    {
        pageItems = pages;
        secondaryItems = altPages;

        if (pageItems != null) {
            primaryIndex = new int[pageItems.length];
            secondaryIndex = new int[pageItems.length];
        }

        if (secondaryItems != null) {
            primaryOffset = new int[secondaryItems.length];
            secondaryOffset = new int[secondaryItems.length];
        }

        pageCount = pageItems.length;
        firstItemHeight = pageItems[0].height;
        // Page 1 sits at position 0, so scroll position, target and current page agree and no move
        // is pending.
        scrollPos = 0;
        targetPos = 0;
        pageTop = 0;
        currentPage = 1;
        pageBeforeDrag = 1;
        previousPage = currentPage;
        // Endless mode with arrowMode 2 is the default after every call; setEndless and
        // setDefaultArrowMode only restore these values.
        endless = true;
        wrapAround = false;
        itemGap = 0;
        arrowMode = 2;
        leftArrow.setState(0);
        rightArrow.setState(0);
        leftHeld = false;
        rightHeld = false;
        leftEnabled = true;
        rightEnabled = true;
        // Clears any motion left over from an earlier set of pages.
        resetMotion();
    }

    /**
     * Releases every dialog in both sets and drops all per-page arrays. Afterwards update skips
     * the page logic until setPages runs again, while the arrow sprites stay loaded.
     */
    public static void releasePages()
    {
        if (pageItems != null) {
            for (int i = 0; i < pageItems.length; i++)
                pageItems[i].release();
            pageItems = null;
        }

        if (secondaryItems != null) {
            for (int i = 0; i < secondaryItems.length; i++)
                secondaryItems[i].release();
            secondaryItems = null;
        }

        if (primaryIndex != null)
            primaryIndex = null;

        if (secondaryIndex != null)
            secondaryIndex = null;

        if (primaryOffset != null)
            primaryOffset = null;

        if (secondaryOffset != null)
            secondaryOffset = null;
    }

    public static boolean isAnimating()
    {
        return animating;
    }

    /**
     * Stops any move without snapping: scrollPos, targetPos and currentPage keep their values, so
     * a later step starts from wherever scrolling stopped.
     */
    public static void resetMotion()
    {
        animating = false;
        holdActive = false;
        continuousScroll = false;
        currentSpeed = minSpeed;
        state = 0;
        direction = 0;
    }

    /**
     * type 0 is a press and type 1 a release of the key after Resources.translateKey, and only
     * keys 4 and 6 are handled. A press starts or redirects a step; a release ends continuous
     * scrolling in the same direction by settling on the current page.
     */
    public static void handleKey(int key, int type)
    {
        key = Resources.translateKey(key);

        if (type == 0)
        {
            switch (key)
            {
                case Canvas.KEY_NUM4:
                {
                    // && binds tighter than ||, so state 2 counts only without continuousScroll.
                    if (state == 0 || state == 1 || state == 2 && !continuousScroll)
                    {
                        // A press is honoured once per key-down: the flags are cleared below and
                        // restored by update only after both keys are up.
                        if (leftEnabled)
                        {
                            boolean navigableLeft = true;

                            // Without endless, page 1 is the left end and no wrap is allowed.
                            if (!endless && currentPage == 1)
                                navigableLeft = false;

                            if (navigableLeft)
                            {
                                // During a running move the press only retargets; it restarts the
                                // hold timer only if handleDirectionalPress reports a change.
                                if (animating)
                                {
                                    if (handleDirectionalPress(1))
                                    {
                                        state = 1;
                                        direction = 1;
                                        animating = true;
                                        holdActive = true;
                                        // The hold timer starts again from 300; update switches to
                                        // continuous scrolling once the timer has run out and the
                                        // page has changed.
                                        holdTimer = 300;
                                        // Cleared so that only a page change after this press
                                        // counts toward continuous scrolling.
                                        pageChanged = false;
                                    }
                                }
                                else
                                {
                                    // From rest, startDrag works out the page from scrollPos and
                                    // aims at the neighbouring page, wrapping from page 1 to the
                                    // last page.
                                    state = 1;
                                    direction = 1;
                                    startDrag();
                                    animating = true;
                                    holdActive = true;
                                    holdTimer = 300;
                                    pageChanged = false;
                                }
                            }
                        }
                    }

                    // These lines run even when no move started, so a rejected press still blocks
                    // the other key until both keys are released.
                    leftHeld = true;
                    leftEnabled = false;
                    rightEnabled = false;

                    break;
                }
                case Canvas.KEY_NUM6:
                {
                    if (state == 0 || state == 1 || state == 2 && !continuousScroll)
                    {
                        if (rightEnabled)
                        {
                            boolean navigableRight = true;

                            // Without endless, the last page is the right end.
                            if (!endless && currentPage == pageCount)
                                navigableRight = false;

                            if (navigableRight)
                            {
                                if (animating)
                                {
                                    if (handleDirectionalPress(2))
                                    {
                                        state = 1;
                                        direction = 2;
                                        animating = true;
                                        holdActive = true;
                                        holdTimer = 300;
                                        pageChanged = false;
                                    }
                                }
                                else
                                {
                                    // Mirror of the left branch, with direction 2 toward later
                                    // pages.
                                    state = 1;
                                    direction = 2;
                                    startDrag();
                                    animating = true;
                                    holdActive = true;
                                    holdTimer = 300;
                                    pageChanged = false;
                                }
                            }
                        }
                    }

                    rightHeld = true;
                    leftEnabled = false;
                    rightEnabled = false;

                    break;
                }
            }
        }
        else if (type == 1)
        {
            switch (key)
            {
                // Releasing clears the hold; in state 1 the step simply runs on to its target.
                case Canvas.KEY_NUM4:
                    leftHeld = false;
                    holdActive = false;
                    // Only continuous scrolling in this key's direction is stopped, by snapping to
                    // the page that update last derived.
                    if (state == 2 && direction == 1)
                    {
                        continuousScroll = false;
                        settlePage();
                    }
                    break;
                case Canvas.KEY_NUM6:
                    rightHeld = false;
                    holdActive = false;
                    if (state == 2 && direction == 2)
                    {
                        continuousScroll = false;
                        settlePage();
                    }
                    break;
            }
        }
    }

    public static final int getState()
    {
        return state;
    }

    public static final int getDirection()
    {
        return direction;
    }

    /**
     * Sets the width of one page. Every position calculation uses itemSize + itemGap, which must
     * be positive for the loops and divisions in update, countOffscreenPages and startDrag.
     */
    public static void setItemSize(int itemSize)
    {
        PageScroller.itemSize = itemSize;

        // Both values depend on pageCount and itemGap, so this must follow setPages; with 4 pages
        // of 200 and no gap, minScroll is -600 and scrollRange 800.
        minScroll = getPagePos(pageCount);
        scrollRange = pageCount * (PageScroller.itemSize + itemGap);
    }

    public static void resetScrollCounter()
    {
        scrollCounter = 0;
    }

    public static final int getScrollPos()
    {
        return scrollPos;
    }

    public static final int getOffset()
    {
        return offset;
    }

    /**
     * Takes effect at the next startDrag or startTransition, which fold it into pageTop.
     */
    public static void setOffset(int offset)
    {
        PageScroller.offset = offset;
    }

    public static final void setEndless()
    {
        endless = true;
    }

    public static int getMinScroll()
    {
        return minScroll;
    }

    public static int getScrollRange()
    {
        return scrollRange;
    }

    public static final void setDefaultArrowMode()
    {
        arrowMode = 2;
    }

    public static final void showOverlay()
    {
        overlayActive = true;
    }

    /**
     * Advances one frame of nFrameTime. It re-enables the keys, runs the hold timer, moves
     * scrollPos according to state, wraps it past either end, derives currentPage and updates that
     * page's dialogs. It then updates the arrows if the overlay is shown.
     */
    public static void update(int nFrameTime)
    {
        if (pageItems != null)
        {
            // Keys become usable again only once neither of them is held.
            if ((!leftEnabled || !rightEnabled) && !leftHeld && !rightHeld)
            {
                leftEnabled = true;
                rightEnabled = true;
            }

            // Holding a key past the timer switches to continuous scrolling
            if (animating && holdActive && (holdTimer > 0 || pageChanged))
            {
                // The timer counts down while it is positive; after that it is checked only while
                // pageChanged is set, so a held step that has not yet changed page stays in state
                // 1.
                holdTimer -= nFrameTime;

                if (holdTimer <= 0 && pageChanged)
                {
                    holdActive = false;
                    continuousScroll = true;
                    state = 2;
                    // holdActive is cleared so that this switch happens only once per press.
                    currentSpeed = midSpeed;
                }
            }

            if (animating)
            {
                int actualFrameTime = nFrameTime;
                boolean animationFinished = false;

                if (state == 1 || state == 3)
                {
                    animationFinished = advanceScroll(actualFrameTime);
                }
                else if (state == 2)
                {
                    if (continuousScroll)
                    {
                        // Linear motion with no target or easing: at currentSpeed 600 a frame of
                        // 50 moves 30, raising scrollPos in direction 1 and lowering it in
                        // direction 2.
                        int dist = (currentSpeed * actualFrameTime) / 1000;

                        switch (direction)
                        {
                            case 1:
                                scrollPos += dist;
                                break;
                            case 2:
                                scrollPos -= dist;
                                break;
                        }
                    }
                    else
                    {
                        animationFinished = advanceScroll(actualFrameTime);
                    }
                }

                // Finishing snaps scrollPos onto targetPos, since the last step stops short of it,
                // and resets the dialogs of the page derived in the previous update.
                if (animationFinished)
                {
                    // Finalize
                    pageBeforeDrag = currentPage;
                    previousPage = currentPage;
                    scrollPos = targetPos;
                    currentSpeed = minSpeed;
                    state = 0;
                    animating = false;

                    if (pageItems[currentPage - 1].active) pageItems[currentPage - 1].reset();
                    if (secondaryItems != null && secondaryItems[
                        currentPage - 1].active)
                    {
                        secondaryItems[currentPage - 1].reset();
                    }
                }
                else if (state == 1)
                {
                    // A single step checks only the first crossing, half an item from anchorPos,
                    // which is the midpoint between pages.
                    if (dragging)
                    {
                        switch (direction)
                        {
                            case 1:
                            {
                                // Once half an item toward earlier pages has been covered, a
                                // scrollPos at or above 0 (countOffscreenPages returns -1) has
                                // gone past page 1. So scrollPos and anchorPos drop by
                                // scrollRange, and the move continues from past the last page.
                                // With 4 pages of 200, 100 becomes -700.
                                if (scrollPos >= anchorPos + (itemSize >> 1))
                                {
                                    anchorPos += itemSize >> 1;
                                    if (countOffscreenPages() == -1)
                                    {
                                        scrollPos -= scrollRange;
                                        anchorPos -= scrollRange;
                                        // The target becomes the last page unless it already names
                                        // the second-to-last page, which handleDirectionalPress
                                        // sets when the key is pressed again during a wrap.
                                        if (targetPos != getPagePos(pageCount-1))
                                            targetPos = -(pageCount-1) * (itemSize + itemGap);
                                    }
                                    dragging = false;
                                }
                                break;
                            }
                            case 2:
                            {
                                // Mirror toward later pages: countOffscreenPages returns pageCount
                                // - 1 only once scrollPos lies below minScroll, past the last
                                // page. Adding scrollRange then continues from above page 1; with
                                // 4 pages of 200, -700 becomes 100.
                                if (scrollPos <= anchorPos - (itemSize >> 1))
                                {
                                    anchorPos -= itemSize >> 1;
                                    if (countOffscreenPages() == (pageCount-1))
                                    {
                                        scrollPos += scrollRange;
                                        anchorPos += scrollRange;
                                        // The target becomes page 1 unless it already names page
                                        // 2.
                                        if (targetPos != getPagePos(2))
                                            targetPos = 0 * (itemSize + itemGap);
                                    }
                                    dragging = false;
                                }
                                break;
                            }
                        }
                    }
                }
                else if (state == 2)
                {
                    // Continuous scrolling checks for a crossing every whole item after the first
                    // half-item one, and wraps the same way, so it can cycle through the pages
                    // without end.
                    switch (direction)
                    {
                        case 1:
                            if (dragging)
                            {
                                if (scrollPos >= anchorPos + (itemSize >> 1))
                                {
                                    anchorPos += itemSize >> 1;
                                    if (countOffscreenPages() == -1)
                                    {
                                        scrollPos -= scrollRange;
                                        anchorPos -= scrollRange;
                                        // With continuousScroll there is no target, so
                                        // targetPos is left alone.
                                        if (!continuousScroll)
                                            targetPos = -(pageCount-1) * (itemSize + itemGap);
                                    }
                                    dragging = false;
                                }
                            }
                            else if (scrollPos >= anchorPos + itemSize)
                            {
                                // Later crossings come a whole item apart, and each one moves
                                // anchorPos on by a whole item.
                                anchorPos += itemSize;
                                if (countOffscreenPages() == -1)
                                {
                                    scrollPos -= scrollRange;
                                    anchorPos -= scrollRange;
                                    if (!continuousScroll)
                                        targetPos = -(pageCount-1) * (itemSize + itemGap);
                                }
                            }
                            break;
                        case 2:
                            if (dragging)
                            {
                                if (scrollPos <= anchorPos - (itemSize >> 1))
                                {
                                    anchorPos -= itemSize >> 1;
                                    if (countOffscreenPages() == (pageCount-1))
                                    {
                                        scrollPos += scrollRange;
                                        anchorPos += scrollRange;
                                        if (!continuousScroll)
                                            targetPos = 0 * (itemSize + itemGap);
                                    }
                                    dragging = false;
                                }
                            }
                            else if (scrollPos <= anchorPos - itemSize)
                            {
                                anchorPos -= itemSize;
                                if (countOffscreenPages() == (pageCount-1))
                                {
                                    scrollPos += scrollRange;
                                    anchorPos += scrollRange;
                                    if (!continuousScroll)
                                        targetPos = 0 * (itemSize + itemGap);
                                }
                            }
                            break;
                    }
                }
                else if (state == 3)
                {
                    // Transitions wrap like continuous scrolling, but they replace the target only
                    // when the transition was set up to wrap.
                    switch (direction)
                    {
                        case 1:
                        {
                            if (dragging)
                            {
                                if (scrollPos >= anchorPos + (itemSize >> 1))
                                {
                                    anchorPos += itemSize >> 1;
                                    if (countOffscreenPages() == -1)
                                    {
                                        scrollPos -= scrollRange;
                                        anchorPos -= scrollRange;
                                        // wrapDestination holds the destination index saved by
                                        // startTransition; it becomes the target only once the
                                        // wrap has happened.
                                        if (wrapDestination > 0)
                                            targetPos = -wrapDestination * (itemSize + itemGap);
                                    }
                                    dragging = false;
                                }
                            }
                            else if (scrollPos >= anchorPos + itemSize)
                            {
                                anchorPos += itemSize;
                                if (countOffscreenPages() == -1)
                                {
                                    scrollPos -= scrollRange;
                                    anchorPos -= scrollRange;
                                    if (wrapDestination > 0)
                                        targetPos = -wrapDestination * (itemSize + itemGap);
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            if (dragging)
                            {
                                if (scrollPos <= anchorPos - (itemSize >> 1))
                                {
                                    anchorPos -= itemSize >> 1;
                                    if (countOffscreenPages() == (pageCount-1))
                                    {
                                        scrollPos += scrollRange;
                                        anchorPos += scrollRange;
                                        // A target one unit past the last page means the
                                        // destination was page 1, so after wrapping it becomes 0;
                                        // any other wrapped transition uses wrapDestination.
                                        if (targetPos == -(pageCount * (itemSize + itemGap)))
                                            targetPos = 0;
                                        else
                                            targetPos = -wrapDestination * (itemSize + itemGap);
                                    }
                                    dragging = false;
                                }
                            }
                            else if (scrollPos <= anchorPos - itemSize)
                            {
                                anchorPos -= itemSize;
                                if (countOffscreenPages() == (pageCount-1))
                                {
                                    scrollPos += scrollRange;
                                    anchorPos += scrollRange;
                                    if (targetPos != -(pageCount * (itemSize + itemGap)))
                                        targetPos = -wrapDestination * (itemSize + itemGap);
                                    else
                                        targetPos = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Derive the current page from the scroll position
            int unitSize = itemSize + itemGap;
            // While moving, half a unit is taken off so that the page changes at the midpoint
            // between page positions. Java division truncates toward zero, so with units of 200,
            // scrollPos -90 gives pos -190 and page 1, and -110 gives -210 and page 2.
            int pos = scrollPos;

            if (direction == 1 || direction == 2)
                pos -= unitSize >> 1;

            int page = (-(pos / unitSize) + 1);

            // Positions past either end map round: above page 1 gives the last page, and past the
            // last page gives page 1.
            if (page > pageCount)
                page = 1;
            else if (page < 1)
                page = pageCount;

            currentPage = page;
            // pageChanged stays set until the next accepted press clears it.
            if (previousPage != currentPage)
                pageChanged = true;
            previousPage = currentPage;

            int pageIndex = currentPage - 1;

            // Only the dialogs of the page shown are updated, and only while they are active.
            if (pageItems[pageIndex].active)
                pageItems[pageIndex].update(nFrameTime);

            if (secondaryItems != null &&
                secondaryItems[pageIndex].active)
            {
                secondaryItems[pageIndex].update(nFrameTime);
            }
        }

        // The arrows are updated even when no pages are set.
        if (overlayActive)
        {
            int fTime = nFrameTime;

            leftPressed = false;
            rightPressed = false;

            if (touchMode)
            {
                if (leftArrow != null)
                {
                    // In touch mode, an arrow in sprite state 4 stops animating and instead
                    // records whether Touch reports a press this frame.
                    if (leftArrow.getState() == 4)
                    {
                        if (Touch.isPressed())
                            leftPressed = true;
                    }
                    else leftArrow.update(fTime);
                }

                if (rightArrow != null)
                {
                    if (rightArrow.getState() == 4)
                    {
                        if (Touch.isPressed())
                            rightPressed = true;
                    }
                    else rightArrow.update(fTime);
                }
            }
            else
            {
                if (leftArrow != null)
                    leftArrow.update(fTime);

                if (rightArrow != null)
                    rightArrow.update(fTime);
            }
        }
    }

    /**
     * Counts the whole units that must be added to bring scrollPos to 0 or above, minus one. With
     * units of 200, any scrollPos at or above 0 gives -1, -200 gives 0, -600 gives 2 and -601
     * gives 3. update reads -1 as past page 1 and pageCount - 1 as past the last page.
     */
    private static int countOffscreenPages()
    {
        int unitSize = (itemSize + itemGap);
        int pos = scrollPos;

        int count = -1;
        while (pos < 0)
        {
            count++;
            pos += unitSize;
        }

        return count;
    }

    /**
     * resetArrows puts both arrow sprites back in state 0, so it needs loadStep 1 and 2 to have
     * run.
     */
    public static void setTouchMode(boolean enabled, boolean resetArrows)
    {
        if (enabled)
            touchMode = true;
        else
            touchMode = false;

        if (resetArrows)
        {
            leftArrow.setState(0);
            rightArrow.setState(0);
        }
    }

    public static boolean isTouchMode()
    {
        return touchMode;
    }

    /**
     * Ends continuous scrolling at once by snapping, with no easing, to the page that update
     * derived last, and resets that page's dialogs as a finished move does.
     */
    private static void settlePage()
    {
        pageBeforeDrag = currentPage;
        previousPage = currentPage;
        scrollPos = getPagePos(currentPage);
        currentSpeed = minSpeed;
        state = 0;
        animating = false;

        if (pageItems[currentPage - 1].active) pageItems[currentPage - 1].reset();
        if (secondaryItems != null &&
            secondaryItems[currentPage - 1].active)
        {
            secondaryItems[currentPage - 1].reset();
        }
    }

    /**
     * Moves scrollPos one frame toward targetPos at currentSpeed, signed by direction. It slows in
     * bands near the target and, in state 3, ramps up from basePos. It returns true when the move
     * should end and leaves update to snap onto targetPos; moves that cross the wrap seam run
     * freely until update has shifted scrollPos by scrollRange.
     */
    private static boolean advanceScroll(int nFrameTime)
    {
        boolean animationFinished = false;

        int scrollDistance = targetPos - scrollPos;
        int top = pageTop;
        int moveDist = 0;

        int absDist = Math.abs(scrollDistance);
        int absTop = Math.abs(top);

        // Approximate length of the vector (scrollDistance, pageTop)
        int minOfDistAndTop = Math.min(absDist, absTop);
        int maxOfDistAndTop = Math.max(absDist, absTop);
        // Adds min * 104 / 256 to max, so a distance of 300 with pageTop 100 gives 300 + 40 =
        // 340. The result is only tested for zero or a negative value, so this ends the move only
        // when both inputs are zero.
        int deltaSumPart = ((minOfDistAndTop << 7) - (minOfDistAndTop << 4) -
            (minOfDistAndTop << 3)) >> 8;

        int deltaSum = maxOfDistAndTop + deltaSumPart;
        if (deltaSum != 0 && deltaSum >= 0)
        {
            int fSpeed = 0;
            if (direction == 1)
                fSpeed = currentSpeed;
            else if (direction == 2)
                fSpeed = -currentSpeed;

            // Band width is a 64th of the screen width, so width 480 gives 7 and 240 gives 3.
            int bandWidth = Resources.getWidth() >> 1 >> 5;

            // Slow down in steps as the target gets close
            int newSpeed = fSpeed;
            int distance = Math.abs(targetPos - scrollPos);
            boolean eased = false;

            // A distance in band i, above (i - 1) and up to i band widths, cuts the speed to about
            // i / easingSteps of full. With easingSteps 15 and fSpeed 400, fSpeed / 15 is 26, so
            // band 1 gives 400 - 14 * 26 = 36 and band 14 gives 374. A distance of 0 matches no
            // band.
            for (int i = 1; i < easingSteps; i++)
            {
                if (distance <= i * bandWidth && distance > (i - 1) * bandWidth)
                {
                    newSpeed = (fSpeed - ((easingSteps - i) *
                        (fSpeed / easingSteps)));
                    eased = true;
                    break;
                }
            }

            // Outside the easing range a transition ramps up from its start
            if (!eased && state == 3)
            {
                // Bands start at basePos and overlap, so the lowest matching i wins; with
                // rampSteps 0 the loop does not run.
                for (int i = 1; i < rampSteps; i++)
                {
                    if (direction == 2)
                    {
                        int bmin = basePos - (i - 1) * bandWidth;
                        int bmax = basePos - i * bandWidth;

                        if (scrollPos <= bmin && scrollPos > bmax - i * bandWidth)
                        {
                            // With rampSteps 70 and speed -720 each band adds -10, so band 1 at
                            // basePos gives -10; over a frame of 50 that rounds to 0 and is raised
                            // below to the minimum of 3.
                            newSpeed = i * (newSpeed / rampSteps);
                            break;
                        }
                    }
                    else if (direction == 1)
                    {
                        int bmin = basePos + (i - 1) * bandWidth;
                        int bmax = basePos + i * bandWidth;

                        if (scrollPos >= bmin && scrollPos < bmax + i * bandWidth)
                        {
                            newSpeed = i * (newSpeed / rampSteps);
                            break;
                        }
                    }
                }
            }

            if (newSpeed != 0)
            {
                // Java division truncates, so small speeds or short frames give 0 here; state 3
                // then moves at least 3 and other states at least 1, so the move does not stall.
                moveDist = (newSpeed * nFrameTime) / 1000;

                // Maintain a minimum step speed
                if (state == 3)
                {
                    if (moveDist == 0 || Math.abs(moveDist) < 3)
                    {
                        if (direction == 1)
                            moveDist = 3;
                        else if (direction == 2)
                            moveDist = -3;
                    }
                }
                else if (moveDist == 0 || Math.abs(moveDist) < 1)
                {
                    if (direction == 1)
                        moveDist = 1;
                    else if (direction == 2)
                        moveDist = -1;
                }

                if (direction == 1)
                {
                    // Special case: the target is the last page, the start was page 1, 2 or the
                    // last page, and the derived page is not yet the last. This means going up
                    // past page 1, so scrollPos climbs without a finish check and drops by
                    // scrollRange once it is half an item above 0.
                    if (!(targetPos == minScroll &&
                        (pageBeforeDrag == 2 || pageBeforeDrag == 1 || pageBeforeDrag == pageCount) &&
                        currentPage != pageCount))
                    {
                        // A target of the second-to-last page after starting on page 1 also
                        // crosses the seam: above 0 scrollPos runs freely, and below it the normal
                        // approach applies.
                        if (!(targetPos == getPagePos(pageCount - 1) &&
                            pageBeforeDrag == 1))
                        {
                            // Normal approach: move while the next step stays short of the target;
                            // otherwise finish and let update snap onto it.
                            if (scrollPos + moveDist < targetPos)
                                scrollPos += moveDist;
                            else
                                animationFinished = true;
                        }
                        else if (scrollPos > 0)
                            scrollPos += moveDist;
                        else if (scrollPos + moveDist < targetPos)
                            scrollPos += moveDist;
                        else
                            animationFinished = true;
                    }
                    else if (scrollPos >= itemSize >> 1)
                    {
                        scrollPos -= scrollRange;
                        scrollPos += moveDist;
                    }
                    else
                    {
                        scrollPos += moveDist;
                    }
                }
                else if (direction == 2)
                {
                    // Mirror toward later pages: heading for page 1 from the last two pages or
                    // page 1 runs freely downward, and scrollPos rises by scrollRange once it is
                    // half an item below minScroll. With 4 pages of 200, -700 becomes 100.
                    if (!(targetPos == 0 &&
                        (pageBeforeDrag == pageCount - 1 || pageBeforeDrag == pageCount || pageBeforeDrag == 1) &&
                        currentPage != 1))
                    {
                        // A target of page 2 after starting on the last page: below minScroll
                        // scrollPos runs freely, then it approaches normally.
                        if (!(targetPos == getPagePos(2) &&
                            pageBeforeDrag == pageCount))
                        {
                            if (scrollPos + moveDist > targetPos)
                                scrollPos += moveDist;
                            else
                                animationFinished = true;
                        }
                        else if (scrollPos < minScroll)
                            scrollPos += moveDist;
                        else if (scrollPos + moveDist > targetPos)
                            scrollPos += moveDist;
                        else
                            animationFinished = true;
                    }
                    else
                    {
                        scrollPos += moveDist;

                        if (scrollPos <= minScroll - (itemSize >> 1))
                            scrollPos += scrollRange;
                    }
                }
            }
            else
            {
                // A zero speed ends the move at once.
                animationFinished = true;
            }
        }
        else
        {
            animationFinished = true;
        }

        return animationFinished;
    }

    /**
     * Maps a 1-based page to its scroll position: with units of 200, page 1 is 0 and page 3 is
     * -400, and page pageCount + 1 would be -scrollRange.
     */
    public static int getPagePos(int page)
    {
        return -(page - 1) * (itemSize + itemGap);
    }

    /**
     * Starts a one-page step from rest. It finds the page at or just past scrollPos, records it as
     * the step's start and anchor, and aims at the neighbouring page in direction, wrapping
     * between page 1 and the last page.
     */
    private static void startDrag()
    {
        currentPage = 1;

        int unitSize = (itemSize + itemGap);
        int pos = 0;

        // Counts units down from 0 until scrollPos is reached, so a position between pages counts
        // as the later one. With units of 200, -200 gives page 2, -250 gives page 3, and 0 or
        // above gives page 1.
        while (pos > scrollPos)
        {
            currentPage++;
            pos -= unitSize;
        }

        easingSteps = 15;
        pageBeforeDrag = currentPage;
        previousPage = currentPage;
        anchorPos = scrollPos;
        dragging = true;

        switch (direction)
        {
            case 1:
                // Going left from page 1 aims at the last page, which advanceScroll and update
                // reach by wrapping past page 1.
                if (currentPage == 1)
                    targetPos = minScroll;
                else
                    targetPos = -(currentPage - 1 - 1) * (itemSize + itemGap);
                break;
            case 2:
                // Going right from the last page aims at page 1 by way of the wrap.
                if (currentPage == pageCount)
                    targetPos = 0;
                else
                    targetPos = -(currentPage + 1 - 1) * (itemSize + itemGap);
                break;
        }

        pageTop = 0 + Resources.getHeight() / 2 - firstItemHeight / 2 + offset;
    }

    /**
     * Retargets a running move when a key for direction is pressed, and returns true when the
     * target or speed changed, so that handleKey restarts the hold. Pressing the same way within
     * one unit of the target raises the speed to midSpeed and aims a page further. Pressing
     * against the motion drops to minSpeed and turns back. Any other position returns false.
     */
    private static boolean handleDirectionalPress(int direction)
    {
        boolean changed = false;

        easingSteps = 15;

        switch (direction)
        {
            case 1:
                if (!((pageBeforeDrag == 1 || pageBeforeDrag == pageCount) && targetPos == minScroll))
                {
                    // A start on the last page with scrollPos past either end aims back at the
                    // last page at minSpeed.
                    if (pageBeforeDrag == pageCount && (scrollPos < minScroll || scrollPos > 0))
                    {
                        changed = true;
                        currentSpeed = minSpeed;
                        targetPos = minScroll;
                    }
                    else if (targetPos > scrollPos && scrollPos > targetPos - (itemSize + itemGap))
                    {
                        changed = true;
                        currentSpeed = midSpeed;

                        // From page 2, with scrollPos still above page 2's position, the page
                        // before the next is page 1, so going a page further wraps to the last
                        // page.
                        if (pageBeforeDrag == 2 && scrollPos > getPagePos(2))
                            targetPos = minScroll;
                        else if (dragging)
                            targetPos = -(currentPage - 2 - 1) * (itemSize + itemGap);
                        else
                        {
                            // Past the midpoint, currentPage is already the new page, so one page
                            // back is a page further; the step restarts with this page as its
                            // start and a new anchor.
                            targetPos = -(currentPage - 1 - 1) * (itemSize + itemGap);
                            pageBeforeDrag = currentPage;
                            previousPage = currentPage;
                            anchorPos = scrollPos;
                            dragging = true;
                        }
                    }
                    else if (targetPos < scrollPos && scrollPos < targetPos + (itemSize + itemGap))
                    {
                        changed = true;
                        currentSpeed = minSpeed;

                        // Before the midpoint, currentPage is still the start page and becomes the
                        // target; after it, the target is the page before currentPage.
                        if (dragging)
                            targetPos = -(currentPage - 1) * (itemSize + itemGap);
                        else
                        {
                            targetPos = -(currentPage - 1 - 1) * (itemSize + itemGap);
                            pageBeforeDrag = currentPage;
                            previousPage = currentPage;
                            anchorPos = scrollPos;
                            dragging = true;
                        }
                    }
                }
                else
                {
                    // With the target already the last page after starting on page 1 or the last
                    // page, a further press aims at the second-to-last page at midSpeed.
                    changed = true;
                    currentSpeed = midSpeed;
                    targetPos = getPagePos(pageCount - 1);
                }
                break;
            case 2:
                // Mirror for direction 2: positions fall, the seam lies past the last page, and
                // page 2 takes the place of the second-to-last page.
                if (!((pageBeforeDrag == pageCount || pageBeforeDrag == 1) && targetPos == 0))
                {
                    if (pageBeforeDrag == 1 && (scrollPos < minScroll || scrollPos > 0))
                    {
                        changed = true;
                        currentSpeed = minSpeed;
                        targetPos = 0;
                    }
                    else if (targetPos < scrollPos && scrollPos < targetPos + (itemSize + itemGap))
                    {
                        changed = true;
                        currentSpeed = midSpeed;

                        // From the second-to-last page, with scrollPos already below its position,
                        // going a page further means page 1.
                        if (pageBeforeDrag == (pageCount - 1) && scrollPos < getPagePos(pageCount - 1))
                            targetPos = 0;
                        else if (dragging)
                            targetPos = -(currentPage + 2 - 1) * (itemSize + itemGap);
                        else
                        {
                            targetPos = -(currentPage + 1 - 1) * (itemSize + itemGap);
                            pageBeforeDrag = currentPage;
                            previousPage = currentPage;
                            anchorPos = scrollPos;
                            dragging = true;
                        }
                    }
                    else if (targetPos > scrollPos && scrollPos > targetPos - (itemSize + itemGap))
                    {
                        changed = true;
                        currentSpeed = minSpeed;

                        if (dragging)
                            targetPos = -(currentPage - 1) * (itemSize + itemGap);
                        else
                        {
                            targetPos = -(currentPage + 1 - 1) * (itemSize + itemGap);
                            pageBeforeDrag = currentPage;
                            previousPage = currentPage;
                            anchorPos = scrollPos;
                            dragging = true;
                        }
                    }
                }
                else
                {
                    // With the target already page 1 after starting on the last page or page 1, a
                    // further press aims at page 2.
                    changed = true;
                    currentSpeed = midSpeed;
                    targetPos = getPagePos(2);
                }
                break;
        }

        return changed;
    }

    /**
     * Starts a state 3 move that begins at startPage's position and heads for endPage's. Pages are
     * 1-based. With forward it moves toward later pages (direction 2), otherwise toward earlier
     * ones, wrapping round the end when endPage lies the other way.
     */
    public static void startTransition(int startPage, int endPage, int speed, boolean forward)
    {
        // Direction
        if (forward)
            direction = 2;
        else
            direction = 1;

        // Define new page
        currentPage = startPage;
        pageBeforeDrag = startPage;
        previousPage = currentPage;

        // Define starting point
        anchorPos = scrollPos = -(startPage - 1) * (itemSize + itemGap);
        // basePos anchors the speed ramp in advanceScroll, and anchorPos anchors the wrap checks
        // in update.
        basePos = scrollPos;

        // Define end point
        wrapDestination = -1;
        // With 4 pages of 200, direction 1, startPage 2, endPage 4: start -200, target -600 negated
        // to 600, so the scroll rises past zero, wraps by -800, and update then sets the target to
        // -wrapDestination * 200 = -600.
        targetPos = -(((endPage - 1) * (itemSize + itemGap)));

        // Going toward earlier pages to a later endPage must pass page 1 and wrap, so the target
        // is mirrored above 0 until update replaces it with the position of wrapDestination.
        if (direction == 1)
        {
            if (endPage > startPage)
            {
                wrapDestination = endPage - 1;
                targetPos = -targetPos;
            }
        }
        else if (direction == 2)
        {
            if (endPage == 1)
            {
                // Going forward to page 1 always crosses the wrap, whatever startPage is, and
                // wrapDestination stays -1.
                targetPos = -(pageCount * (itemSize + itemGap));
            }
            else if (endPage < startPage)
            {
                wrapDestination = endPage - 1;
                // With 4 pages of 200, startPage 3, endPage 2: start -400, target -1000; after the
                // +800 wrap the target becomes -wrapDestination * 200 = -200, page 2.
                targetPos = -((pageCount - 1 + (startPage - 1)) * (itemSize + itemGap));
            }
        }

        pageTop = 0 + Resources.getHeight() / 2 - firstItemHeight / 2 + offset;
        currentSpeed = speed;
        // Speeds other than these three keep the ramp and easing settings of the previous move.
        if (speed == minSpeed)
        {
            rampSteps = 0;
            easingSteps = 30;
        }
        else if (currentSpeed == midSpeed)
        {
            rampSteps = 0;
            easingSteps = 30;
        }
        else if (currentSpeed == maxSpeed)
        {
            rampSteps = 70;
            easingSteps = 100;
        }
        // dragging is set so that the first wrap check in update comes after half an item.
        state = 3;
        animating = true;
        dragging = true;
    }

    /**
     * Jumps without animation to a zero-based page: page 2 gives currentPage 3 and scrollPos -2 *
     * (itemSize + itemGap). targetPos and state are left as they are.
     */
    public static void setPage(int page)
    {
        currentPage = page + 1;
        pageBeforeDrag = currentPage;
        previousPage = currentPage;
        scrollPos = -page * (itemSize + itemGap);
    }

    public static int getCurrentPage()
    {
        return currentPage;
    }

    public static int getPageCount()
    {
        return pageCount;
    }

    /**
     * With fixedArrows both arrows are drawn at the edges whatever the page or state; otherwise
     * only while idle or stepping, and only toward a reachable page.
     */
    public static void draw(Graphics g, boolean fixedArrows)
    {
        if (overlayActive)
        {
            int dx = 0;
            int dy = 0;

            // Arrows at the screen edges, vertically centred
            if (fixedArrows)
            {
                // Fixed arrows ignore arrowMode, the page limits and the pressed offsets.
                leftArrow.draw(g, 0 * leftArrow.getWidth(),
                    (Resources.getHeight() >> 1) - (leftArrow.getHeight() >> 1));
                rightArrow.draw(g, Resources.getWidth() - 1 * rightArrow.getWidth(),
                    (Resources.getHeight() >> 1) - (rightArrow.getHeight() >> 1));
            }
            else if (state == 0 || state == 1)
            {
                // Modes 0 and 1 place the arrows on the title label's getBounds(0) rectangle; mode
                // 2 needs no rectangle, so r stays null.
                Rect r = null;
                switch (arrowMode)
                {
                    case 0:
                    {
                        r = titleLabel.getBounds(0);
                        break;
                    }
                    case 1:
                    {
                        r = titleLabel.getBounds(0);
                        break;
                    }
                    case 2:
                    {
                        break;
                    }
                }

                boolean navigableLeft = false;
                boolean navigableRight = false;

                // In endless mode both arrows show on every page, matching the wrap allowed in
                // handleKey.
                if (endless)
                {
                    navigableLeft = true;
                    navigableRight = true;
                }
                else
                {
                    if (currentPage > 1)
                        navigableLeft = true;

                    if (currentPage < pageCount)
                        navigableRight = true;
                }

                if (navigableLeft)
                {
                    switch (arrowMode)
                    {
                        case 0:
                        {
                            leftArrow.draw(g, r.x,
                                r.y);
                            break;
                        }
                        case 1:
                        {
                            // Mode 1 aligns the arrow's bottom with the bottom of the label
                            // rectangle.
                            leftArrow.draw(g, r.x,
                                (r.y) + r.height - (leftArrow.getHeight()));
                            break;
                        }
                        case 2:
                        {
                            // Same placement as the fixed arrows, but a pressed arrow is shifted 2
                            // pixels outward.
                            int sx = dx + 0 * leftArrow.getWidth();
                            int sy = dy + (Resources.getHeight() >> 1) - (leftArrow.getHeight() >> 1);

                            if (leftPressed)
                                sx -= 2;

                            leftArrow.draw(g, sx, sy);
                            break;
                        }
                    }
                }

                if (navigableRight)
                {
                    switch (arrowMode)
                    {
                        case 0:
                        {
                            // The right arrow sits flush with the right edge of the label
                            // rectangle.
                            rightArrow.draw(g,
                                r.x + r.width - rightArrow.getWidth(),
                                r.y);
                            break;
                        }
                        case 1:
                        {
                            rightArrow.draw(g,
                                r.x + r.width - rightArrow.getWidth(),
                                r.y + r.height - rightArrow.getHeight());
                            break;
                        }
                        case 2:
                        {
                            int sx = dx + Resources.getWidth() - 1 * rightArrow.getWidth();
                            int sy = dy + (Resources.getHeight() >> 1) - (rightArrow.getHeight() >> 1);

                            if (rightPressed)
                                sx += 2;

                            rightArrow.draw(g, sx, sy);
                            break;
                        }
                    }
                }
            }
        }
    }
}
