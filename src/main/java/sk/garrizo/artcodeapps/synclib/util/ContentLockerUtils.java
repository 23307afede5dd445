package sk.garrizo.artcodeapps.synclib.util;

import java.util.ArrayList;
import java.util.List;

import sk.garrizo.artcodeapps.synclib.model.ContentLocker;
import sk.garrizo.artcodeapps.synclib.model.base.LockableModel;
import sk.garrizo.artcodeapps.synclib.service.request.PlayStoreProductsRequest;

public class ContentLockerUtils {

    /**
     * Returns the locker of the earliest model in argument order that has one, or null if none do.
     * Null array elements are not skipped here.
     */
    public static ContentLocker getFirstContentLocker(LockableModel... contentLockable) {
        for (LockableModel model : contentLockable) {
            ContentLocker contentLocker = model.getContentLocker();
            if (contentLocker != null) {
                return contentLocker;
            }
        }

        return null;
    }

    /**
     * Collects lockers from the list first, then from the varargs, in order. Null models and
     * models without a locker are skipped. Duplicates are kept.
     */
    public static List<ContentLocker> getContentLockers(List<? extends LockableModel> listOfNotNull, LockableModel... contentLockable) {
        List<ContentLocker> contentLockers = new ArrayList<>();

        for (LockableModel model : listOfNotNull) {
            if (model == null) {
                continue;
            }

            ContentLocker contentLocker = model.getContentLocker();
            if (contentLocker != null) {
                contentLockers.add(contentLocker);
            }
        }

        for (LockableModel model : contentLockable) {
            if (model != null) {
                ContentLocker contentLocker = model.getContentLocker();
                if (contentLocker != null) {
                    contentLockers.add(contentLocker);
                }
            }
        }

        return contentLockers;
    }

    /**
     * Varargs-only form; an empty list stands in for the list argument.
     */
    public static List<ContentLocker> getContentLockers(LockableModel... contentLockable) {
        return getContentLockers(new ArrayList<LockableModel>(), contentLockable);
    }

    /**
     * Same collection as getContentLockers, but keeps only lockers with a non-null, non-empty Play
     * Store id. A request is built even when none qualify.
     */
    public static PlayStoreProductsRequest getPlayStoreProductsRequest(List<? extends LockableModel> listOfNotNull, LockableModel... contentLockable) {
        List<ContentLocker> contentLockers = new ArrayList<>();
        for (ContentLocker contentLocker : getContentLockers(listOfNotNull, contentLockable)) {
            if (contentLocker.getPlayStoreId() != null
                    && !contentLocker.getPlayStoreId()
                    .isEmpty()) {
                contentLockers.add(contentLocker);
            }
        }

        return new PlayStoreProductsRequest(contentLockers);
    }

    public static PlayStoreProductsRequest getPlayStoreProductsRequest(LockableModel... contentLockable) {
        return getPlayStoreProductsRequest(new ArrayList<LockableModel>(), contentLockable);
    }
}
