/*
 * A custom View that draws a route as a vertical list of text blocks: the source's name and
 * address, then each waypoint, then the destination, each beside a marker on one vertical line.
 * layoutAndDraw does the layout both when measuring (no canvas) and when drawing. onMeasure sizes
 * the view from the union of the text rectangles, kept in bounds. Setters and updatePosition call
 * invalidateLayout, which clears bounds so the next measure repeats the layout. The draw pass also
 * places a dot for the current position between the two nearest route markers, and keeps the
 * marker positions so findNearestPlace can map a touch to a Place.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Place;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.GeoPoint;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.Point;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.util.StringUtils;

public class TextRouteView extends View implements RouteModel {

    /**
     * Starting position until updatePosition runs. It becomes null when either coordinate is
     * missing, which turns off the position dot.
     */
    private GeoPoint position = new GeoPoint(53.273735,56.8681171);

    private Place src = null, dst = null;
    private List<Place> waypoints = new ArrayList<Place>();

    /**
     * Marker centres from the last draw pass: source first, then each waypoint that has text, then
     * the destination if it has text. findNearestPlace relies on this order.
     */
    private List<Point> points = new ArrayList<Point>();
    /**
     * Set on every ACTION_DOWN by the listener installed in initPaints, in view pixels.
     */
    public Point touchPoint = new Point();

    /**
     * routePaint draws the source address, the route line and the markers. noteLargePaint draws
     * the source name and the position dot. noteBasePaint and basePaint draw the other names and
     * addresses.
     */
    Paint
            routePaint,
            basePaint,
            noteLargePaint,
            noteBasePaint
            ;

    public TextRouteView(Context context, AttributeSet attributes) {
        super(context,attributes);
        // This must come before initPaints, because resolveColor and resolveDimension read this
        // field.
        this.context = context;
        initPaints();
    }


    private Context context;

    /**
     * Union of every text rectangle laid out, starting with the left gutter. Null means the layout
     * is stale, so onMeasure has to run it again.
     */
    Rect bounds = null;

    /**
     * The measure spec parts used for the last layout. onMeasure repeats the layout only when one
     * of them differs or bounds was cleared.
     */
    Integer cachedWidthMode = null, cachedWidth = null, cachedHeightMode = null,
            cachedHeight = null;

    private void drawRoute(Canvas canvas) {
        layoutAndDraw(canvas,null,null);
    }

    /**
     * Does the measuring and the drawing in one routine, so the measured size and the drawn text
     * come from the same wrapping. A null canvas means measure only.
     */
    private void layoutAndDraw(Canvas canvas, Integer reqWidth, Integer reqHeight) {
        if (src == null) {
            return;
        }
        boolean onlyMeasure = false;
        if (canvas == null) onlyMeasure = true;
        // Null falls back to the current size. A result of 0 (not laid out yet) makes that edge
        // unbounded below.
        if (reqWidth == null) reqWidth = getWidth();
        if (reqHeight == null) reqHeight = getHeight();

        // Подготавливаем несколько инструментов
        TextBlockRenderer sourceNameRenderer=new TextBlockRenderer(canvas,noteLargePaint);
        TextBlockRenderer sourceAddressRenderer=new TextBlockRenderer(canvas,routePaint);
        TextBlockRenderer nameRenderer=new TextBlockRenderer(canvas,noteBasePaint);
        TextBlockRenderer addressRenderer=new TextBlockRenderer(canvas,basePaint);

        // All spacing scales with the source name's line height. For a line height of 40 this
        // gives radii 10 and 6, padding round(20+10)=30, innerPadding 10 and linePadding 14.
        float out_point_radius = sourceNameRenderer.getLineHeight()*0.25f;
        float int_point_radius = sourceNameRenderer.getLineHeight()*0.15f;
        int padding = Math.round(sourceNameRenderer.getLineHeight()*0.5f+out_point_radius);

        // внутри паддинга
        int innerPadding=Math.round(out_point_radius);
        // Между основными блоками
        final int linePadding = Math.round(sourceNameRenderer.getLineHeight()*0.35f);

        // Рабочий Rect, указываем ему правую и нижние границы...
        int rightEdge = (reqWidth==0) ? Integer.MAX_VALUE : reqWidth - padding;
        int bottomEdge = (reqHeight==0) ? Integer.MAX_VALUE : reqHeight;

        // The text column starts right of the marker gutter. Its top moves down after each block,
        // so the next block starts below the last one.
        final Rect workplaceRect = new Rect(padding, 0, rightEdge, bottomEdge);

        // Список мест для отрисовки ключевых точек маршрута
        List<Point> plist = new ArrayList<Point>();

        // общий Rect который будет хранить в себе нарисованный текст
        bounds = new Rect(0,0,padding,0);

        Place place = getSrc();

        // The source always gets a marker, even when it has no text. The centre sits half a line
        // below the block top, level with the first text line.
        Point sourceMarker = new Point(
            innerPadding,
            workplaceRect.top + Math.round(sourceNameRenderer.getLineHeight()*0.5f)
        );
        plist.add(sourceMarker);

        // Заголовок точки
        if (!StringUtils.isEmpty(place.getName())) {
            bounds.union(sourceNameRenderer.drawWrappedText(place.getName(), workplaceRect, true, onlyMeasure));
            // Setting the top to bounds.bottom works because blocks only stack downward, so the
            // union's bottom is the bottom of the block just laid out.
            workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);
        }
        // Адрес
        if (!StringUtils.isEmpty(place.toString())){
            bounds.union(sourceAddressRenderer.drawWrappedText(place.toString(), workplaceRect, true, onlyMeasure));
            workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);

        } else {
            // A source with no address text still gets a line, so its marker has text beside it.
            String message = getContext().getString(R.string.point_has_coordinates_only);
            bounds.union(sourceAddressRenderer.drawWrappedText(message, workplaceRect, true, onlyMeasure));
            workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);
        }

        // Указываем новые границы
        workplaceRect.set(workplaceRect.left, workplaceRect.top + linePadding, workplaceRect.right, workplaceRect.bottom);

        if (waypoints != null && waypoints.size()>0) {
            for (int i = 0; i < waypoints.size(); i++) {
                place = waypoints.get(i);
                if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) {
                    plist.add(new Point(innerPadding,workplaceRect.top+Math.round(nameRenderer.getLineHeight()*0.5f)));
                }
                // Заголовок точки
                if (!StringUtils.isEmpty(place.getName())) {
                    bounds.union(nameRenderer.drawWrappedText(place.getName(), workplaceRect, true, onlyMeasure));
                    workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);
                }
                // Адрес
                if (!StringUtils.isEmpty(place.toString())){
                    bounds.union(addressRenderer.drawWrappedText(place.toString(), workplaceRect, true, onlyMeasure));
                    workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);
                }
                // The gap is added only after a waypoint that produced text, so empty waypoints
                // take no space.
                if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString()))
                    workplaceRect.set(workplaceRect.left, workplaceRect.top + linePadding, workplaceRect.right, workplaceRect.bottom);
            }
        }
        // The destination uses the same marker rule as waypoints. No gap follows it, because
        // nothing is laid out below.
        if (this.dst != null) { // Добавляем точку "куда, конечный пункт"
            place = getDst();
            if (!StringUtils.isEmpty(place.getName()) || !StringUtils.isEmpty(place.toString())) {
                plist.add(new Point(innerPadding,workplaceRect.top+Math.round(nameRenderer.getLineHeight()*0.5f)));
            }
            // Заголовок точки
            if (!StringUtils.isEmpty(place.getName())) {
                bounds.union(nameRenderer.drawWrappedText(place.getName(), workplaceRect, true, onlyMeasure));
                workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);
            }
            // Адрес
            if (!StringUtils.isEmpty(place.toString())){
                bounds.union(addressRenderer.drawWrappedText(place.toString(), workplaceRect, true, onlyMeasure));
                workplaceRect.set(workplaceRect.left, bounds.bottom, workplaceRect.right, workplaceRect.bottom);
            }

        }

        // Only the draw pass touches the canvas and points. Measuring leaves the last drawn
        // markers in place for touch lookup.
        if (!onlyMeasure) {
            // Заключительный момент: рисуем маршрутную линию и отметку текущего положения
            if (plist.size()>1) {
                Point start=plist.get(0);
                android.graphics.Point end=plist.get(plist.size()-1);

                // Three lines one pixel apart give a route line three pixels wide, from the source
                // marker to the last marker.
                canvas.drawLine(start.x,start.y,end.x,end.y, routePaint);
                canvas.drawLine(start.x-1,start.y,end.x-1,end.y, routePaint);
                canvas.drawLine(start.x+1,start.y,end.x+1,end.y, routePaint);
                canvas.drawCircle(start.x, start.y, out_point_radius, routePaint);
                // The start marker is removed so the loop draws only the smaller inner circles. It
                // is put back at index 0 further down, so the list indices match reqPlist again.
                plist.remove(0);

                for(android.graphics.Point mark: plist) {
                    canvas.drawCircle(mark.x, mark.y, int_point_radius, routePaint);
                }

                if (position != null) {
                    // This list is rebuilt like the markers: the source always, the others with the
                    // same "has name or address" filter, so each place lines up with its marker.
                    List<Place> reqPlist = new ArrayList<Place>();
                    if (src != null)
                        reqPlist.add(src);
                    if (waypoints != null && waypoints.size() > 0) {
                        for(Place wp: waypoints) {
                            if (wp == null || (StringUtils.isEmpty(wp.toString()) && StringUtils.isEmpty(wp.getName())) ) continue;
                            reqPlist.add(wp);
                        }
                    }
                    if (dst != null && (!StringUtils.isEmpty(dst.toString()) || !StringUtils.isEmpty(dst.getName()))) reqPlist.add(dst);

                    plist.add(0,start);

                    // The position dot needs at least two places with markers, because it is
                    // placed between two of them.
                    if (reqPlist.size() > 1 && position != null) {
                        final List<Place> sortedReqPlist = new ArrayList<Place>(reqPlist);
                        Collections.sort(sortedReqPlist, new Comparator<Place>() {
                            @Override
                            public int compare(Place place, Place pl2) {
                                double distance = place.distanceTo(position);
                                double distance2 = pl2.distanceTo(position);
                                if (distance == distance2)
                                    return 0;
                                return distance < distance2 ? -1 : 1;
                            }
                        });
                        // The nearest place by distance to position comes first after sorting.
                        Place closestPlace = sortedReqPlist.get(0);
                        int
                            closestPlaceIndex = -1,
                            previousNeighbourIndex = -1,
                            nextNeighbourIndex = -1;
                        Place secondClosestPlace = null;
                        closestPlaceIndex = reqPlist.indexOf(closestPlace);
                        if (closestPlaceIndex > 0) {
                            // These are indices in the distance-sorted list, so the smaller of the
                            // two is the nearer route neighbour.
                            previousNeighbourIndex = sortedReqPlist.indexOf(reqPlist.get(closestPlaceIndex - 1));
                        }
                        if (closestPlaceIndex < reqPlist.size() - 1) {
                            nextNeighbourIndex = sortedReqPlist.indexOf(reqPlist.get(closestPlaceIndex + 1));
                        }
                        // The second-nearest place overall is only the starting value: with two or
                        // more places the closest one has a neighbour on at least one side, and
                        // the nearer neighbour replaces it.
                        secondClosestPlace = sortedReqPlist.get(1);
                        if (previousNeighbourIndex != -1 && nextNeighbourIndex != -1)
                            secondClosestPlace = sortedReqPlist.get(Math.min(previousNeighbourIndex, nextNeighbourIndex));
                        else if (previousNeighbourIndex == -1 && nextNeighbourIndex != -1) {
                            secondClosestPlace = sortedReqPlist.get(nextNeighbourIndex);
                        } else if (previousNeighbourIndex != -1) {
                            secondClosestPlace = sortedReqPlist.get(previousNeighbourIndex);
                        }

                        Point closestPoint = null, secondClosestPoint=null;
                        closestPlaceIndex = reqPlist.indexOf(closestPlace);
                        if (closestPlaceIndex>-1) {
                            // reqPlist and plist share order and length, so the place index is
                            // also the marker index.
                            closestPoint = plist.get(closestPlaceIndex);
                        }

                        if (closestPoint != null) {
                            double distanceToClosest = closestPlace.distanceTo(position);
                            Log.d("skat", "Distance to closest place " + distanceToClosest);
                            if (secondClosestPlace != null) {
                                double distanceToSecondClosest = secondClosestPlace.distanceTo(position);
                                Log.d("skat", "Distance to second closest place " + distanceToSecondClosest);
                                Log.d("skat", "Closest place is " + reqPlist.get(closestPlaceIndex).toString());
                                int secondClosestPlaceIndex = reqPlist.indexOf(secondClosestPlace);
                                if (secondClosestPlaceIndex != -1) {
                                    Log.d("skat", "Second closest place is " + reqPlist.get(secondClosestPlaceIndex).toString());
                                    secondClosestPoint = plist.get(secondClosestPlaceIndex);
                                    // The dot's share of the way from the closest marker toward
                                    // the other one. For distances 100 and 300 this gives 25%, and
                                    // for marker y values 50 and 130 the bias is
                                    // round(25*80/100)=20, so the dot is drawn at y 70.
                                    double distancePercent = distanceToClosest*100/(distanceToSecondClosest+distanceToClosest);
                                    Log.d("skat", "Distance in percent from closest place "+distancePercent+"%");
                                    int ybiasFromClosestPoint = Double.valueOf(Math.round(distancePercent * (secondClosestPoint.y - closestPoint.y) / 100)).intValue();
                                    // Only y is interpolated. The dot stays on the route line's x,
                                    // which all markers share.
                                    canvas.drawCircle(closestPoint.x, closestPoint.y+ybiasFromClosestPoint, int_point_radius, noteLargePaint);

                                } else
                                    Log.d("skat", "Second closest place does not exists");
                            } else {
                                // Если второго ближайшего места не нашлось то выводим только первое
                                canvas.drawCircle(closestPoint.x, closestPoint.y, int_point_radius, noteLargePaint);
                            }
                        }
                    }
                }

            } else if (plist.size()>0) {
                // With no other marker, only the source's outer circle is drawn.
                android.graphics.Point start = plist.get(0);
                canvas.drawCircle(start.x,start.y,out_point_radius,routePaint);
            }

            // Stores the markers from this draw for findNearestPlace, with the source restored at
            // index 0 when there were two or more.
            points = plist;
        }
    }

    // Функция возвращает тему на основе того, что указано в настройках
    protected int getThemeId() {
        if (isInEditMode()) {
            // В редакторе нельзя получить значения настроек
            return R.style.SkatTheme_Default;
        }

        int theme = R.style.SkatTheme_Default;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The "theme" preference defaults to "dark". Any value other than the three cases keeps
        // the default theme.
        String theme_code = prefs.getString("theme", "dark");
        if (theme_code==null) return R.style.SkatTheme_Default;
        switch (theme_code) {
            case "light":
                theme = R.style.SkatTheme_Light;
                break;
            case "dark":
                theme = R.style.SkatTheme_Default;
                break;
            case "contrast":
                theme = R.style.SkatTheme_Contrast;
                break;
        }
        return theme;
    }

    @Override
    public List<Place> getWaypoints() {
        return waypoints;
    }

    private int getThemeColor(int colorCode) {
        return resolveColor(colorCode,false);
    }

    private int resolveColor(int code, boolean useDefault) {
        int[] attributes = {code};
        // Reads one attribute from the theme style chosen by preferences. A missing attribute
        // gives 0.
        TypedArray typedArray = context.obtainStyledAttributes(getThemeId(),attributes);

        int color = typedArray.getColor(0,0);
        typedArray.recycle();

        // When asked, a colour of 0 triggers a second lookup in the default theme. Only the note
        // paints use this.
        if (useDefault && color == 0) {
            int theme = R.style.SkatTheme_Default;
            typedArray = context.obtainStyledAttributes(theme,attributes);
            color = typedArray.getColor(0,0);
            typedArray.recycle();
        }

        return color;
    }

    private float resolveDimension(int code) {
        int[] attributes = {code};
        TypedArray typedArray = context.obtainStyledAttributes(getThemeId(),attributes);

        // A missing dimension gives 0, which becomes the text size of the paint.
        float dimension = typedArray.getDimension(0,0);
        typedArray.recycle();

        return dimension;
    }

    private void initPaints() {
        // Called once from the constructor, so a theme change made later in the preferences
        // reaches the paints only in a new view.
        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routePaint.setColor(getThemeColor(R.attr.baseFontColor));
        routePaint.setTextSize(resolveDimension(R.attr.largeFontSize)*1f);

        noteLargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteLargePaint.setColor(resolveColor(R.attr.noteFontColor,true));
        noteLargePaint.setTextSize(resolveDimension(R.attr.largeFontSize)*1f);

        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setColor(getThemeColor(R.attr.baseFontColor));
        basePaint.setTextSize(resolveDimension(R.attr.baseFontSize)*1f);

        noteBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        noteBasePaint.setColor(resolveColor(R.attr.noteFontColor,true));
        noteBasePaint.setTextSize(resolveDimension(R.attr.baseFontSize)*1f);

        // Запоминаем точку, куда нажал пользователь
        setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press position is recorded. Later move or up events leave touchPoint
                // unchanged.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPoint.set((int)event.getX(),(int)event.getY());
                }
                // Returning false leaves the event unconsumed, so the View's normal handling, such
                // as a click listener, still runs.
                return false;
            }
        });

    }

    /**
     * Returns true when both are null, or when both are present with equal address, latitude,
     * longitude and name. A null paired with a non-null place counts as different.
     */
    private boolean isSamePlace(Place oldPlace, Place newPlace) {
        boolean hasChanges = false;
        if (oldPlace == null || newPlace == null) {
            if (oldPlace==null && newPlace==null)
                hasChanges = false;
            else
                hasChanges = true;
        } else  {
            if (!StringUtils.areEqual(oldPlace.getAddress(), newPlace.getAddress())) hasChanges = true;
            if (!StringUtils.areEqual(oldPlace.getLatitude(), newPlace.getLatitude())) hasChanges = true;
            if (!StringUtils.areEqual(oldPlace.getLongitude(), newPlace.getLongitude())) hasChanges = true;
            if (!StringUtils.areEqual(oldPlace.getName(), newPlace.getName())) hasChanges = true;
        }
        return !hasChanges;
    }

    @Override
    public void updatePosition(Double lon, Double lat, Double rotationAngle) {
        // A position needs both coordinates. The existing GeoPoint is updated in place when there
        // is one.
        if (lat != null && lon != null) {
            if (position == null) {
                position = new GeoPoint(lon,lat,rotationAngle);
            } else {
                position.set(lon, lat, rotationAngle);
            }
        } else {
            position = null;
        }
        invalidateLayout();
    }

    @Override
    public void sendWaypoints() {
        invalidateLayout();
    }

    // Данные могли измениться. инвалидируем макет и вызываем его перерисовку
    public void invalidateLayout() {
        // Clearing bounds forces onMeasure to lay out again, requestLayout triggers that measure,
        // and invalidate schedules the redraw.
        bounds= null;
        invalidate();
        requestLayout();
    }

    @Override
    public void addWaypoint(String latitude, String longitude) {
        Place place = new Place();
        // Double.valueOf throws on a null or non-numeric string, before anything is added.
        place.setLat(Double.valueOf(latitude));
        place.setLon(Double.valueOf(longitude));
        waypoints.add(place);
        invalidateLayout();
    }

    public void clearWaypoints() {
        waypoints.clear();
        invalidateLayout();
    }

    @Override
    public Place getDst() {
        return dst;
    }

    @Override
    public GeoPoint getPosition() {
        return position;
    }

    @Override
    public Place getSrc() {
        return src;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (src == null)
            return;

        drawRoute(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth;
        int chosenHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Comparing an Integer with an int unboxes it, so these are numeric comparisons.
        if (bounds==null ||
            cachedWidthMode == null || cachedWidth == null ||
            cachedHeightMode == null || cachedHeight == null ||
            cachedWidthMode != widthMode || cachedWidth != widthSize ||
            cachedHeightMode != heightMode || cachedHeight != heightSize
           ) {
            // EXACTLY and AT_MOST pass their size as the wrap width. UNSPECIFIED passes null, so
            // the layout uses the current width, or no limit if that is 0.
            layoutAndDraw(null, (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) ? widthSize : null, (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) ? heightSize : null);
            cachedWidthMode = widthMode;
            cachedWidth = widthSize;
            cachedHeightMode = heightMode;
            cachedHeight = heightSize;
        }

        int w = 0, h = 0;
        if (bounds != null) {
            // With bounds.left and top at 0 these are the rightmost and lowest text edges. With no
            // source, bounds stays null and the view measures 0 by 0 unless the spec is EXACTLY.
            w = bounds.left + bounds.right;
            h = bounds.top + bounds.bottom;
        }

        // ... проверка на переданные размеры
        switch (widthMode) {
            case MeasureSpec.AT_MOST:     // Макет говорит: "сделай это не шире, чем х"
                // AT_MOST takes the smaller of the offered size and the content size.
                chosenWidth=(widthSize<w) ? widthSize : w;
                break;
            case MeasureSpec.EXACTLY: // Макет говорит, "сделай это х"
                chosenWidth=widthSize;
                break;
            case MeasureSpec.UNSPECIFIED: // Макет говорит: "сделай это любого размера, который захочешь"
            default:                    // Что-то еще
                chosenWidth = w;
        }

        switch (heightMode) {
            case MeasureSpec.AT_MOST:    // Макет говорит: "сделай это не выше, чем x"
                chosenHeight=(heightSize < h) ? heightSize : h;
                break;
            case MeasureSpec.EXACTLY: // Макет говорит: "сделал это x"
                chosenHeight=heightSize;
                break;
            case MeasureSpec.UNSPECIFIED: // Макет говорит: "сделал это любого размера, который захочешь"
            default:                    // все еще что-то еще
                chosenHeight = h;
        }


        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    public void reset() {
        setSrc(null);
        setDst(null);
        clearWaypoints();
    }

    @Override
    public void setDst(Place dst) {
        if (isSamePlace(this.dst, dst)) return;
        this.dst = dst;
        invalidateLayout();
    }

    @Override
    public void setSrc(Place src) {
        if (isSamePlace(this.src, src)) return;
        this.src = src;
        invalidateLayout();
    }

    @Override
    public void setWaypoints(List<Place> places) {
        boolean hasChanges = false;
        // A null list clears the waypoints (redrawing only if there were any) and then returns.
        if (places == null && this.waypoints != null && this.waypoints.size() > 0) {
            waypoints.clear();
            invalidateLayout();
        }
        if (places == null) return;
        // A different length always counts as a change.
        if (places.size() != waypoints.size()) {
            hasChanges = true;
        } else {
            // Проверим, может изменились данные, например - изменение имени точки,
            // ее заголовка
            for (int i=0; i<places.size();i++) {
                Place waypoint = waypoints.get(i);
                Place place = places.get(i);
                // For lists of the same length, only address and name are compared index by index.
                // Waypoints that differ only in coordinates count as unchanged, and the old ones
                // are kept.
                if (!StringUtils.areEqual(waypoint.getAddress(), place.getAddress()))
                    hasChanges = true;
                if (!StringUtils.areEqual(waypoint.getName(), place.getName()))
                    hasChanges = true;
                if (hasChanges) break;
            }
        }
        if (!hasChanges) return;
        waypoints.clear();
        // The entries are copied into this view's own list, so changes to the caller's list later
        // are not seen here.
        waypoints.addAll(places);
        invalidateLayout();
    }

    private class TextBlockRenderer {
        private Canvas canvas;
        private Paint paint;

        public TextBlockRenderer(Canvas canvas, Paint paint) {
            this.canvas = canvas;
            this.paint = paint;
        }

        /**
         * Greedy word wrap: words are added to the current line until the next one would exceed
         * width. Runs of whitespace become single spaces, and a single word longer than width
         * stays on one line. Example: "aa bb cc", where "aa bb" fits but "aa bb cc" does not,
         * gives "aa bb" and "cc".
         */
        private List<String> wrapText(String text, int width) {
            List<String> textLines = new ArrayList<String>();
            if (StringUtils.isEmpty(text)) {
                textLines.add(text);
                return textLines;
            }

            String[] words = text.split("\\s+");
            if (words.length < 2) {
                textLines.add(text);
                return textLines;
            }
            String word, possibleText = "",
                    baseText = words[0];
            boolean wordsDone = true;
            for (int i = 1; i < words.length; i++ ) {
                word = words[i];
                possibleText=baseText+" "+word;
                if (measureText(possibleText)>width) {
                    wordsDone=false;
                    textLines.add(baseText);
                    baseText = word;
                } else {
                    wordsDone=true;
                    baseText=possibleText;
                }
            }
            // When the last word fit, possibleText equals baseText. When it did not, baseText
            // holds that word alone, so either way the final line is kept.
            if (wordsDone) {
                textLines.add(possibleText);
            } else {
                textLines.add(baseText);
            }
            return textLines;
        }

        private Rect drawTextLine(String text, int x, int y, boolean onlyMeasure) {
            int lineHeight = getLineHeight();
            // The baseline sits three quarters of a line below the top. For a line height of 40 it
            // is y+30.
            int baseline = Math.round(lineHeight * 0.75f) + y;
            if (!onlyMeasure)
                canvas.drawText(text, x, baseline, paint);
            int length = measureText(text);
            // The returned rect covers the measured text width and one full line height, whether
            // or not it was drawn.
            return new Rect(x, y, x + length, y + lineHeight);
        }

        private int measureText(String text) {
            return Math.round(paint.measureText(text));
        }

        /**
         * An empty first line returns an empty rect, which Rect.union ignores. allLines draws every
         * wrapped line, otherwise only the first. Height is not limited by rect.bottom.
         */
        public Rect drawWrappedText(String text, Rect rect, boolean allLines, boolean onlyMeasure) {
            // The wrap width is the column width, which is Integer.MAX_VALUE wide when the layout
            // has no width limit, so everything stays on one line.
            List<String> textLines = wrapText(text,rect.width());
            if (StringUtils.isEmpty(textLines.get(0))) {
                return new Rect(rect.left,rect.top,rect.left,rect.top);
            }
            Rect result = drawTextLine(textLines.get(0), rect.left, rect.top, onlyMeasure);
            int top = getLineHeight();

            if (allLines) {
                // Wrapping stops at the first empty line. Each further line is one line height
                // below the previous one.
                for(int index=1;index<textLines.size() && !StringUtils.isEmpty(textLines.get(index));index++ ) {
                    result.union(drawTextLine(textLines.get(index), rect.left, rect.top + top, onlyMeasure));
                    top += getLineHeight();
                }
            }
            return result;
        }

        public int getLineHeight() {
            // Recommended font line spacing plus 5 px. A spacing of 35 gives a line height of 40.
            int fontSpacing = paint.getFontMetricsInt(null);
            float extHeight = 5.0f;
            return Math.round(fontSpacing * 1.0f + extHeight);
        }
    }

    /**
     * This works on the markers from the last draw. An empty points list makes get(0) throw. The
     * markers are in the order source, waypoints, destination, and a waypoint with neither a name
     * nor an address has none.
     */
    public Place findNearestPlace(final Point point) {
        // The points are copied before sorting, so points keeps its route order for the index
        // lookup below.
        List<Point> sortedPointsList = new ArrayList<Point>(points);
        Collections.sort(sortedPointsList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                double d1 = p1.distanceTo(point);
                double d2 = p2.distanceTo(point);
                // The comparator never returns 0, so equal distances come out in whatever order
                // the sort leaves them.
                return d1 < d2 ? -1 : 1;
            }
        });
        Point nearestPoint = sortedPointsList.get(0);
        double distance = point.distanceTo(nearestPoint);
        // A touch counts only when the nearest marker lies closer than 1000 in the units
        // Point.distanceTo returns. Otherwise the result is null.
        if (distance < 1000) {
            int nearestIndex = points.indexOf(nearestPoint);
            if (nearestIndex == 0) {
                return src;
            } else if (nearestIndex > waypoints.size()) {
                return dst;
            } else {
                // Counts down through the waypoints that have markers. Example: waypoints A
                // (named), B (empty), C (named): index 2 reaches 0 at C, while index 3 (the
                // destination) runs out the loop and returns dst.
                for (Place wp : waypoints) {
                    if (StringUtils.isEmpty(wp.toString()) && StringUtils.isEmpty(wp.getName())) continue;
                    if (--nearestIndex == 0) return wp;
                }
                return dst;
            }
        }
        return null;
    }
}
