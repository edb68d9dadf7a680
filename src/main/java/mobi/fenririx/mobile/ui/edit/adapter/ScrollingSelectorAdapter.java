/*
 * Feeds the picture editor's horizontal selector, keeping one list of items per Mode. Each list is
 * built from Decorations the first time it is needed and cached until decorationsChanged drops it.
 * Lists mix group header items with decoration items, ordered by group sort order and then item
 * sort order. Clicking a header expands it and collapses the others, or collapses it, and
 * groupFolding remembers that state across rebuilds. Clicks on unlocked decorations go to the
 * registered OnItemClickListener and clicks on locked ones open the purchase screen, while a
 * trailing progress row shows during a running sync.
 */
package mobi.fenririx.mobile.ui.edit.adapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import mobi.fenririx.common.AssertDebug;
import mobi.fenririx.mobile.common.R;
import mobi.fenririx.mobile.decorations.CardDecoration;
import mobi.fenririx.mobile.decorations.Decorations;
import mobi.fenririx.mobile.decorations.DecorationsSyncService;
import mobi.fenririx.mobile.decorations.Effect;
import mobi.fenririx.mobile.decorations.Filter;
import mobi.fenririx.mobile.decorations.Frame;
import mobi.fenririx.mobile.decorations.Group;
import mobi.fenririx.mobile.decorations.Heart;
import mobi.fenririx.mobile.ui.common.list.ListAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemAdapter;
import mobi.fenririx.mobile.ui.common.list.ListItemClickListeningAdapter;
import mobi.fenririx.mobile.ui.edit.EditPictureActivity;
import mobi.fenririx.mobile.vending.PurchaseActivity;

public class ScrollingSelectorAdapter extends ListAdapter implements AbsHListView.OnScrollListener {
    /**
     * View type codes returned by getItemViewType; getViewTypeCount reports 3 to cover them, and
     * createView and getAdapter branch on each one.
     */
    private static final int DECORATION = 0;
    private static final int PROGRESS = 1;
    private static final int GROUP = 2;
    
    private final EditPictureActivity activity;
    private final boolean hasBillingPermission;
    
    /**
     * Selected decoration id per mode, set by setCurrentItem. It is kept when lists are dropped,
     * so each rebuilt list gets its selection back through updateSelection.
     */
    private final Map<Mode, Long> currentItemsIds = new EnumMap<Mode, Long>(Mode.class);
    /**
     * Expanded state per group id, written on every expand or collapse. When a list is rebuilt, an
     * entry here overrides the group's own expanded default.
     */
    private final Map<Long, Boolean> groupFolding = new TreeMap<Long, Boolean>();
    private OnItemClickListener onClickListener;
    private boolean loggedIn;
    /**
     * Null until setDecorationsSyncServiceBinder is called; showProgress needs it non-null and
     * running before the trailing row is counted.
     */
    private DecorationsSyncService.Binder decorationsSyncServiceBinder;
    
    private Decorations decorations;
    private Map<Long, Group> groups;
    /**
     * Lazily built per-mode lists; null means not built yet, and the get* builders fill them on
     * first access.
     */
    private ArrayList<ItemAdapter> filterItems;
    private ArrayList<ItemAdapter> boundingItems;
    private ArrayList<ItemAdapter> effectItems;
    private ArrayList<ItemAdapter> frameItems;
    private ArrayList<ItemAdapter> beautifierItems;
    /**
     * One shared instance serves as the trailing progress/retry row in every mode.
     */
    private final ProgressRetryItem progressRetryItem;
	/**
	 * Shared by every item and by the retry row; it routes a click by the item's type. The retry
	 * branch calls onClickListener without a null check, so a listener must be set before that row
	 * can be clicked.
	 */
	private final ListItemClickListeningAdapter.OnItemClickListener onItemClickListener = new ListItemClickListeningAdapter.OnItemClickListener() {
        @Override public void onItemClick(ListItemAdapter item) {
            if(item instanceof GroupItem)
                onGroupClick((GroupItem) item);
            else if(item instanceof DecorationItem)
                onDecorationClick((DecorationItem) item);
            else if(item instanceof ProgressRetryItem)
                onClickListener.onRetryClick();
        }
    };
    
    /**
     * Orders by group sort order, then by item sort order. Example: a header of a group with order
     * 3 gives (3,0) and its member with order 2 gives (3,2), so the header comes first. A member
     * with order 0 ties with its header, and Collections.sort is stable, so their insertion order
     * is kept.
     */
    private Comparator<ItemAdapter> itemsComparator = new Comparator<ItemAdapter>() {
        @Override
        public int compare(ItemAdapter lhs, ItemAdapter rhs) {
            // Starts at 1 so every case not caught below (a larger group order, or the same group
            // with a larger item order) sorts the left item after the right one.
            int result = 1;

            SortSignature lSignature = new SortSignature(lhs);
            SortSignature rSignature = new SortSignature(rhs);
            if (lSignature.groupSortOrder <= rSignature.groupSortOrder) {
                if (lSignature.groupSortOrder < rSignature.groupSortOrder) {
                    result = -1;
                } else if (lSignature.itemSortOrder <= rSignature.itemSortOrder) {
                    result = (lSignature.itemSortOrder < rSignature.itemSortOrder) ? -1 : 0;
                }
            }
            return result;
        }

        // Sort key built from either item kind; only DecorationItem and GroupItem are expected in
        // the lists.
        class SortSignature {
            public int groupSortOrder;
            public int itemSortOrder;

            public SortSignature(ItemAdapter item) {
                if (item instanceof DecorationItem) {
                    DecorationItem decorationItem = (DecorationItem) item;
                    Group group = groups.get(decorationItem.decoration.group);
                    if (group != null) {
                        groupSortOrder = group.sortOrder;
                    } else {
                        // A decoration whose group id is not in groups sorts with the groups whose
                        // order is 0.
                        groupSortOrder = 0;
                    }
                    itemSortOrder = decorationItem.decoration.sortOrder;
                } else if (item instanceof GroupItem) {
                    GroupItem groupItem = (GroupItem) item;
                    groupSortOrder = groupItem.group.sortOrder;
                    // Headers take item order 0 so that members with a positive order sort after
                    // their header.
                    itemSortOrder = 0;
                } else {
                    AssertDebug.fail();
                }
            }
        }

    }
    ;
    
    /**
     * Starts at OFF, where getCurrentAdapters returns null and getCount is 0 until switchTo picks
     * a mode.
     */
    private Mode mode = Mode.OFF;

    public ScrollingSelectorAdapter(EditPictureActivity activity, Decorations decorations) {
		super(activity);
		this.activity = activity;
        // The retry row needs the same click listener as list items so that its click reaches
        // onRetryClick.
        this.progressRetryItem = new ProgressRetryItem();
        progressRetryItem.setOnClickListener(onItemClickListener);

		this.decorations = decorations;
		this.groups = decorations.getGroups();
		// Checked once at construction; hideGroup reads it whenever a grouped list is built.
		this.hasBillingPermission = checkBillingPermission();
    }
	
	/**
	 * A locked item opens the purchase screen and is not reported to the listener; an unlocked one
	 * goes to the listener with the current mode.
	 */
	private void onDecorationClick(DecorationItem item) {
		CardDecoration decoration = item.decoration;
		if(item.locked) {
			startPurchasing(decoration);
        } else if(onClickListener != null) {
        	onClickListener.onDecorationItemClick(mode, decoration);
		}

        // Read after the listener has run, so a selection the listener applied through
        // setCurrentItem is already reflected here.
        boolean isChecked = item.selected;
        checkGroup(decoration.group, isChecked);
	}

	/**
	 * Checks only the header whose group id matches, and only when isChecked is true; every other
	 * header in the current list is unchecked.
	 */
	private void checkGroup(long id, boolean isChecked) {
		List<ItemAdapter> items = getCurrentAdapters();
		if(items != null) {
			for(ItemAdapter item : items) {
				if(item instanceof GroupItem) {
					Group group = ((GroupItem) item).group;
					
					((GroupItem) item).setChecked((id == group.id) && isChecked);
				}
			}
		}
	}

	/**
	 * Expanding runs collapseAll first. collapseAll strips every decoration item with a nonzero
	 * id, including this group's own, so expandGroup can re-add them without duplicates.
	 */
	private void onGroupClick(GroupItem item) {
		Group group = item.group;
		if(item.expanded) {
			collapseAll(item.group.id);
			expandGroup(group);
		} else {
			collapseGroup(group);
		}
		
		// The index is looked up after expand or collapse has re-sorted the list, so the listener
		// gets the header's current position.
		if(onClickListener != null && mode != Mode.OFF) {
			List<ItemAdapter> items = adaptersByMode(mode);
			for(int i = 0; i < items.size(); ++i) {
				if(items.get(i) == item) {
					onClickListener.onGroupItemClick(i, item.expanded);
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
    /**
     * Removes every decoration item whose id is not 0, across all groups, and marks every header
     * except leaveGroup as folded. The item with id 0 stays in the list.
     */
    private void collapseAll(long leaveGroup) {
        List<ItemAdapter> items = getCurrentAdapters();
        if (items != null) {
            for (final ListIterator<ItemAdapter> iterator = items.listIterator(); iterator.hasNext(); ) {
                ItemAdapter item = iterator.next();
                if (item instanceof DecorationItem) {
                    // The ListIterator's remove is used so that items can be dropped during the
                    // walk without a ConcurrentModificationException.
                    if (((DecorationItem) item).decoration.id != 0) {
                        iterator.remove();
                    }
                } else if (item instanceof GroupItem) {
                    Group group = ((GroupItem) item).group;
                    if (group.id != leaveGroup) {
                        groupFolding.put(group.id, false);
                        ((GroupItem) item).setExpanded(false);
                    }
                }
            }
        }
       
    }

    @Override public void onScrollStateChanged(AbsHListView view, int scrollState) {
        // Do nothing here
    }

    @Override public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        markNewGroupsAsNonNew(firstVisibleItem, visibleItemCount);
    }

    /**
     * For each visible header whose group is still new and not yet in activity.touchedGroups, it
     * calls touchNew and records the id. Recording the id stops the same group from being touched
     * again on later scroll events.
     */
    private void markNewGroupsAsNonNew(int firstVisibleItem, int visibleItemCount) {
        final List<ItemAdapter> adapters = getCurrentAdapters();
        if (adapters != null) {
            // Bounded by the list size as well, because the visible range can include the trailing
            // progress row, which has no entry in the list.
            for (int itemIndex = firstVisibleItem; itemIndex < firstVisibleItem + visibleItemCount && itemIndex < adapters.size(); itemIndex++) {
                final ItemAdapter itemAdapter = adapters.get(itemIndex);
                if (itemAdapter instanceof GroupItem) {
                    final Group group = ((GroupItem) itemAdapter).group;
                    if (decorations.isNew(activity, group) && !activity.touchedGroups.contains(group.id)) {
                        decorations.touchNew(activity, group);
                        activity.touchedGroups.add(group.id);
                        // A refresh is requested only when isNew still returns true after
                        // touchNew.
                        if (decorations.isNew(activity, group)) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks PackageManager whether this app's package holds the Play billing permission.
     */
    private boolean checkBillingPermission() {
		return activity.getPackageManager().checkPermission("com.android.vending.BILLING", activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Drops every cached list so that the next access rebuilds it from the new decorations.
	 * groupFolding and currentItemsIds are kept, so expansion and selection come back.
	 */
	public void decorationsChanged(Decorations decorations) {
		this.decorations = decorations;
		this.groups = decorations.getGroups();
		
		filterItems = null;
		boundingItems = null;
		effectItems = null;
        beautifierItems = null;
		frameItems = null;
		
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * If the mode's list is not built yet, updateSelection finds null and does nothing; the stored
     * id is applied later when the builder calls updateSelection.
     */
    public void setCurrentItem(Mode mode, long id) {
        currentItemsIds.put(mode, id);
        updateSelection(mode);
    }

    /**
     * The lists are relocked only when the login state actually changes, since some decorations
     * unlock only after login.
     */
    public void setLoggedIn(boolean loggedIn) {
        if(this.loggedIn != loggedIn) {
            this.loggedIn = loggedIn;
            updateLocked();
        }
    }

    /**
     * Iterates every Mode, so every list is built if it was not already; OFF maps to no list and
     * is skipped by the null check.
     */
    public void updateLocked() {
        for(Mode mode : Mode.values()) {
            updateLocked(mode);
        }
        notifyDataSetChanged();
    }

    public void setDecorationsSyncServiceBinder(DecorationsSyncService.Binder decorationsSyncServiceBinder) {
        this.decorationsSyncServiceBinder = decorationsSyncServiceBinder;
        progressRetryItem.setDecorationsSyncServiceBinder(decorationsSyncServiceBinder);
        notifyDataSetChanged();
    }

    /**
     * Only the mode changes here; the new mode's list is built lazily when the view next calls
     * getCount.
     */
    public void switchTo(Mode mode) {
        if(this.mode != mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }
    }
    
    @Override public int getItemViewType(int position) {
        int type;
        List<ItemAdapter> items = getCurrentAdapters();
        // Position equal to the list size is the extra row that getCount adds while showProgress
        // is true. In OFF mode there is no list, so any position maps to PROGRESS.
        if((items != null && position != items.size())) {
            ItemAdapter adapter = items.get(position);
            
            type = adapter instanceof GroupItem
                    ? GROUP
                    : DECORATION;
        } else {
            type = PROGRESS;
        }
        
        return type;
    }

    @Override public int getViewTypeCount() {
        return 3;
    }
    
    /**
     * Example: a list of 7 items while a sync runs gives 8 rows, the last one being the progress
     * row.
     */
    @Override public int getCount() {
        int count = 0;
        List<ItemAdapter> items = getCurrentAdapters();
        count += items != null ? items.size() : 0;
        count += showProgress() ? 1 : 0;
        return count;
    }
    
    @Override public Object getItem(int position) {
        return null;
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override protected View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        View view;
        int itemViewType = getItemViewType(position);
        if (itemViewType == DECORATION) {
            view = inflater.inflate(R.layout.edit_picture_selector_item, parent, false);
        } else if (itemViewType == PROGRESS) {
            view = inflater.inflate(R.layout.edit_progress_item, parent, false);
        } else if (itemViewType == GROUP) {
            view = inflater.inflate(R.layout.edit_group_item, parent, false);
        } else {
            AssertDebug.fail();
            view = null;
        }
        
        return view;
    }

    /**
     * Positions below the list size map to the list item itself; the position just past the end
     * maps to the shared retry item.
     */
    @Override protected ListItemAdapter getAdapter(int position) {
        ListItemAdapter itemAdapter;

        int itemViewType = getItemViewType(position);
        if (itemViewType == DECORATION || itemViewType == GROUP) {
            itemAdapter = (ListItemAdapter) getCurrentAdapters().get(position);
        } else if (itemViewType == PROGRESS) {
            itemAdapter = progressRetryItem;
        } else {
            AssertDebug.fail();
            itemAdapter = null;
        }

        return itemAdapter;
    }

    /**
     * Walks the list in sorted order and remembers the last header seen. When an item matches the
     * stored id it is selected, and that preceding header is checked. This depends on each header
     * sorting before its members.
     */
    private void updateSelection(Mode mode) {
        List<ItemAdapter> items = adaptersByMode(mode);
        if(items != null) {
        	Long currentItemId = currentItemsIds.get(mode);
        	
        	GroupItem currentGroup = null;
			for(ItemAdapter item : items) {
        		if(item instanceof DecorationItem) {
        			DecorationItem decorationItem = (DecorationItem) item;
        			// The null check comes first because a mode with no stored id must not be
        			// unboxed; with no id, every item ends up deselected.
        			boolean selected = currentItemId != null && currentItemId == decorationItem.decoration.id;
					decorationItem.setSelected(selected);
					if(selected && currentGroup != null) {
						currentGroup.setChecked(true);
					}
        		} else if(item instanceof GroupItem) {
        			currentGroup = (GroupItem) item;
        		}
        	}
        }
    }

    /**
     * No progress row in OFF, CIRCLES or BEAUTIFIERS, and none unless a binder is set and reports
     * running.
     */
    private boolean showProgress() {
        return mode != Mode.OFF && mode != Mode.CIRCLES && mode != Mode.BEAUTIFIERS && decorationsSyncServiceBinder != null && decorationsSyncServiceBinder.isRunning();
    }

    /**
     * Builds the list on demand, unlike adaptersByMode, which only returns what already exists;
     * any mode without a case, such as OFF, gives null.
     */
    private List<ItemAdapter> getAdapters(Mode mode) {
		List<ItemAdapter> result = null;
		
		switch (mode) {
		case GLOWS:
			result = getGlows();
			break;
		case CIRCLES:
			result = getCircles();
			break;
		case EFFECTS:
			result = getEffects();
			break;
		case BEAUTIFIERS:
			result = getBeautifiers();
			break;
		case FRAMES:
			result = getFrames();
			break;
		default:
			break;
		}
		
		return result;
	}

	/**
	 * Flat list with one item per beautifier and no group headers; it is sorted and then given its
	 * selection.
	 */
	private List<ItemAdapter> getBeautifiers() {
        if (beautifierItems == null) {
            beautifierItems = new ArrayList<ItemAdapter>();
            Map<Integer, Effect> beautifiers = decorations.getBeautifiers();
            for (Effect beautifier : beautifiers.values()) {
                DecorationItem decorationItem = new DecorationItem(onItemClickListener, beautifier);
                beautifierItems.add(decorationItem);
            }
            Collections.sort(beautifierItems, itemsComparator);
            updateSelection(Mode.BEAUTIFIERS);
        }
        return beautifierItems;
    }

    /**
     * Headers come from groups whose parent is FRAMES, skipping hidden or corrupt ones. A group
     * starts expanded if groupFolding says so or, with no entry, if its own expanded flag is set.
     * The default frame is added last.
     */
    private List<ItemAdapter> getFrames() {
		if(frameItems == null) {
			// Assigned before the loop because expandGroup appends to this field during the loop.
			frameItems = new ArrayList<ItemAdapter>();
			
			for(Group group : groups.values()) {
				if(group.parent == Group.FRAMES) {
					GroupItem item = new GroupItem(onItemClickListener, group, decorations);
			    	if(!hideGroup(group) && !group.hasCorruption()) {
			    		frameItems.add(item);
			        	
			        	item.setLocked(decorations.isLocked(activity, group));
			        	
			        	// An explicit entry wins over the group's default; for example, a stored
			        	// false keeps a group with expanded=true folded after a rebuild.
			        	Boolean f = groupFolding.get(group.id);
		        		if((f == null && group.expanded) || (f != null && f) ) {
			        		expandGroup(group);
			        		item.expanded = true;
			        	}
			    	}
				}
			}
			
			{
		        // The frame stored under key 0 is inserted as the default item before the final
		        // sort positions it.
		        Map<Integer, Frame> frames = decorations.getFrames();
		        Frame defaultFrame = frames.get(0);
		        DecorationItem defaultFrameDecorationItem = new DecorationItem(onItemClickListener, defaultFrame);

		        frameItems.add(0, defaultFrameDecorationItem);
		    }
			
			// Final sort is needed because the default item was inserted after expandGroup's own
			// sorts.
			Collections.sort(frameItems, itemsComparator);
			
			updateSelection(Mode.FRAMES);
		}
		
		return frameItems;
	}

	/**
	 * Same build as getFrames but for groups whose parent is GLOWS, using the filter under key 0
	 * as the default item.
	 */
	private List<ItemAdapter> getGlows() {
		if(filterItems == null) {
			filterItems = new ArrayList<ItemAdapter>();
				
			for(Group group : groups.values()) {
		        if(group.parent == Group.GLOWS) {
		        	GroupItem item = new GroupItem(onItemClickListener, group, decorations);
		        	
		        	if(!hideGroup(group) && !group.hasCorruption()) {
			        	filterItems.add(item);
	
			        	item.setLocked(decorations.isLocked(activity, group));
	
			        	Boolean f = groupFolding.get(group.id);
			        	if((f == null && group.expanded) || (f != null && f) ) {
			        		expandGroup(group);
			        		item.expanded = true;
			        	}
		        	}
		        }
		    }
			
			{
		        Map<Integer, Filter> filters = decorations.getFilters();
		        Filter defaultFilter = filters.get(0);
		        DecorationItem defaultFilterItem = new DecorationItem(onItemClickListener, defaultFilter);

		        filterItems.add(0, defaultFilterItem);
		    }
			
			Collections.sort(filterItems, itemsComparator);
			
			updateSelection(Mode.GLOWS);
		}
		
		return filterItems;
	}
	
	/**
	 * Holds headers of both EFFECTS and HEARTS groups, so hearts and effects share the EFFECTS
	 * mode list; expandGroup also adds both kinds of members to effectItems.
	 */
	private List<ItemAdapter> getEffects() {
		if(effectItems == null) {
			effectItems = new ArrayList<ItemAdapter>();
			
			for(Group group : groups.values()) {
				if(!hideGroup(group) && !group.hasCorruption()) {
			        if(group.parent == Group.EFFECTS) {
			        	GroupItem item = new GroupItem(onItemClickListener, group, decorations);
			        	effectItems.add(item);
			        	
			        	item.setLocked(decorations.isLocked(activity, group));
			        	
			        	Boolean f = groupFolding.get(group.id);
			        	if((f == null && group.expanded) || (f != null && f)) {
			        		expandGroup(group);
			        		item.expanded = true;
			        	}
			        }
				}
		    }
			
			// Second pass for HEARTS groups under the same visibility, lock and expansion rules as
			// the first pass.
			for (Group group : groups.values()) {
				if (group.parent == Group.HEARTS) {
					GroupItem item = new GroupItem(onItemClickListener, group, decorations);
					if (!hideGroup(group) && !group.hasCorruption()) {
						effectItems.add(item);

						item.setLocked(decorations.isLocked(activity, group));

						Boolean f = groupFolding.get(group.id);
						if ((f == null && group.expanded) || (f != null && f)) {
							expandGroup(group);
							item.expanded = true;
						}
					}
				}
			}

			{
	            Map<Integer, Effect> effects = decorations.getEffects();
	            Effect defaultEffect = effects.get(0);
	            DecorationItem defaultEffectItem = new DecorationItem(onItemClickListener, defaultEffect);
	            effectItems.add(0, defaultEffectItem);
	        }
	        
			Collections.sort(effectItems, itemsComparator);
			
			updateSelection(Mode.EFFECTS);
		}
		
		return effectItems;
	}

	/**
	 * Flat list of every circle effect with no headers; it is sorted and given its selection.
	 */
	private List<ItemAdapter> getCircles() {
		if(boundingItems == null) {
			boundingItems = new ArrayList<ItemAdapter>();
			
			Map<Integer, Effect> boundings = decorations.getCircles();
			
			for (Effect bounding : boundings.values()) {
				DecorationItem item = new DecorationItem(onItemClickListener, bounding);
				boundingItems.add(item);
			}
			
			Collections.sort(boundingItems, itemsComparator);
			
			updateSelection(Mode.CIRCLES);
		}
		
		return boundingItems;
	}
	
	/**
	 * A group with pack 0 follows only its own isHidden flag. A group in a pack is hidden when
	 * that pack group is hidden and the group is not bought, or when billing is unavailable and
	 * the group is locked. Example: no billing permission and a locked group hides it even if its
	 * pack is visible.
	 */
	private boolean hideGroup(Group group) {
		if(group.pack == 0) {
			return group.isHidden;
		} else {
			Group pack = groups.get(group.pack);
			
			// A pack id missing from groups does not hide the group through the first clause.
			return (pack != null && pack.isHidden && !decorations.isBought(activity, group))  || (!hasBillingPermission && decorations.isLocked(activity, group));
		}
	}
	
	/**
	 * Recomputes lock state for one mode's list, building it if needed. A decoration is locked if
	 * its group is locked and it is not free, or if it needs login and the user is logged out.
	 */
	private void updateLocked(Mode mode) {
		List<ItemAdapter> items = getAdapters(mode);
		if(items != null) {
			for(ItemAdapter item : items) {
				if(item instanceof DecorationItem) {
					// Decorations use their group's lock state, while headers use the lock state
					// of the group itself.
					CardDecoration decoration = ((DecorationItem) item).decoration;
					
					((DecorationItem) item).setLocked(
							(decorations.isLocked(activity, decoration.group) && !decoration.isFree) ||
							(decoration.logInToUnlock && !loggedIn));
				} else if(item instanceof GroupItem) {
					Group group = ((GroupItem) item).group;
					
					((GroupItem) item).setLocked(decorations.isLocked(activity, group));
				}
			}
		}
	}

    /**
     * OFF has no list, so callers treat null as an empty selector.
     */
    private List<ItemAdapter> getCurrentAdapters() {
        return mode != Mode.OFF
                ? getAdapters(mode)
                : null;
    }

    /**
     * Returns only an already built list and never builds one; null for an unbuilt list or OFF.
     * updateSelection and onGroupClick rely on this so they do not trigger a build.
     */
    private List<ItemAdapter> adaptersByMode(Mode mode) {
		ArrayList<ItemAdapter> adaptersByMode = null;
		switch(mode) {
		case GLOWS:
			adaptersByMode = filterItems;
			break;
		case CIRCLES:
			adaptersByMode = boundingItems;
			break;
		case EFFECTS:
			adaptersByMode = effectItems;
			break;
		case BEAUTIFIERS:
			adaptersByMode = beautifierItems;
			break;
		case FRAMES:
			adaptersByMode = frameItems;
			break;
		}
		
		return adaptersByMode;
	}
    
    /**
     * Records the group as expanded, then appends its non-corrupt members from the decoration map
     * that matches its parent. Each member gets a lock state, after which the list is re-sorted
     * and its selection reapplied. The target list field must already be non-null, which holds
     * during a build or on a click within a built list.
     */
    private void expandGroup(Group group) {
    	groupFolding.put(group.id, true);

        // Branches cover GLOWS, FRAMES, HEARTS, BEAUTIFIERS and EFFECTS parents; HEARTS and
        // EFFECTS both go to effectItems.
        if (group.parent == Group.GLOWS) {
            Map<Integer, Filter> filters = decorations.getFilters();
            for (Filter filter : filters.values()) {
                if (filter.group == group.id && !filter.hasCorruption()) {
                    DecorationItem item = new DecorationItem(onItemClickListener, filter);

                    item.setLocked((decorations.isLocked(activity, group) && !filter.isFree) || (filter.logInToUnlock && !loggedIn));
                    filterItems.add(item);
                }
            }
            // Sorting places the new members after their header, and updateSelection then re-marks
            // the selected item and checks its header.
            Collections.sort(filterItems, itemsComparator);
            updateSelection(Mode.GLOWS);
        } else if (group.parent == Group.FRAMES) {
            Map<Integer, Frame> frames = decorations.getFrames();
            for (Frame frame : frames.values()) {
                if (frame.group == group.id && !frame.hasCorruption()) {
                    DecorationItem item = new DecorationItem(onItemClickListener, frame);

                    item.setLocked((decorations.isLocked(activity, group) && !frame.isFree) || (frame.logInToUnlock && !loggedIn));
                    frameItems.add(item);
                }
            }
            Collections.sort(frameItems, itemsComparator);
            updateSelection(Mode.FRAMES);
        } else if (group.parent == Group.HEARTS) {
            Map<Integer, Heart> hearts = decorations.getHearts();
            for (Heart heart : hearts.values()) {
                if (heart.group == group.id && !heart.hasCorruption()) {
                    DecorationItem item = new DecorationItem(onItemClickListener, heart);

                    item.setLocked((decorations.isLocked(activity, group) && !heart.isFree) || (heart.logInToUnlock && !loggedIn));
                    effectItems.add(item);
                }
            }
            Collections.sort(effectItems, itemsComparator);
            updateSelection(Mode.EFFECTS);
        } else if (group.parent == Group.BEAUTIFIERS) {
            Map<Integer, Effect> beautifiers = decorations.getBeautifiers();
            for (Effect beautifier : beautifiers.values()) {
                if (beautifier.group == group.id && !beautifier.hasCorruption()) {
                    DecorationItem item = new DecorationItem(onItemClickListener, beautifier);

                    item.setLocked((decorations.isLocked(activity, group) && !beautifier.isFree) || (beautifier.logInToUnlock && !loggedIn));
                    beautifierItems.add(item);
                }
            }
            Collections.sort(beautifierItems, itemsComparator);
            updateSelection(Mode.BEAUTIFIERS);
        } else if (group.parent == Group.EFFECTS) {
            Map<Integer, Effect> effects = decorations.getEffects();
            for (Effect effect : effects.values()) {
                if (effect.group == group.id && !effect.hasCorruption()) {
                    DecorationItem item = new DecorationItem(onItemClickListener, effect);

                    item.setLocked((decorations.isLocked(activity, group) && !effect.isFree) || (effect.logInToUnlock && !loggedIn));
                    effectItems.add(item);
                }
            }
            Collections.sort(effectItems, itemsComparator);
            updateSelection(Mode.EFFECTS);
        } else {
            AssertDebug.fail();
        }
	}
	
	/**
	 * Records the group as folded and removes every decoration item of that group from the current
	 * mode's list; the header itself stays.
	 */
	private void collapseGroup(Group group) {
		groupFolding.put(group.id, false);
    	
    	List<ItemAdapter> items = getCurrentAdapters();
        
    	// Assumes a mode other than OFF, since headers, and so clicks on them, exist only in mode
    	// lists.
    	for (final ListIterator<ItemAdapter> iterator = items.listIterator(); iterator.hasNext();) {
			ItemAdapter item = iterator.next();
			
			if(item instanceof DecorationItem && ((DecorationItem) item).decoration.group == group.id) {
				iterator.remove();
			}
		}
	}

	/**
	 * Passes the pack of the decoration's group to PurchaseActivity; the decoration's group must
	 * be present in groups.
	 */
	private void startPurchasing(CardDecoration decoration) {
		Intent intent = new Intent(activity, PurchaseActivity.class);
		intent.putExtra("pack", groups.get(decoration.group).pack);
		// Request code 11 is what the activity receives back with the purchase result.
		activity.startActivityForResult(intent, 11);
	}
    
}
