/*
 * Finds a Country by its code in a local country database, using text in the app's language.
 * findCountry maps the language to a column index, and creates the shared CountryDbManager in
 * LocalDataStore if it is missing. It then runs a CountryDomainLookup through the manager's helper
 * and reads the match back from an ObjectRef. The query runs on the calling thread.
 */
package app.device;

import android.content.Context;
import app.data.store.CountryDbManager;
import app.data.store.CountryDomainLookup;
import app.data.store.LocalDataStore;
import app.data.store.CountryOpenHelper;
import app.device.mvp.CountryView;
import app.device.callback.DeviceHomeDispatcher;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.bean.Country;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;
import app.base.BasePresenter;

public final class CountryPresenter extends BasePresenter<CountryView> {
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    public final DeviceHomeDispatcher requestHelper = new DeviceHomeDispatcher(6);

    public final Country findCountry(String countryCode) {
        Intrinsics.checkNotNullParameter(countryCode, "countryCode");
        this.requestHelper.getClass();
        // Index 0 covers every language not listed below. For example, "fr" gives 3 and "en" stays
        // at 0.
        int languageIndex = 0;
        Business business = Business.INSTANCE;
        if (Intrinsics.areEqual(business.getLanguage(), "zh-CN")) {
            languageIndex = 1;
        } else if (Intrinsics.areEqual(business.getLanguage(), "de")) {
            languageIndex = 2;
        } else if (Intrinsics.areEqual(business.getLanguage(), "fr")) {
            languageIndex = 3;
        } else if (Intrinsics.areEqual(business.getLanguage(), "it")) {
            languageIndex = 4;
        } else if (Intrinsics.areEqual(business.getLanguage(), "es")) {
            languageIndex = 5;
        }
        LocalDataStore.INSTANCE.getClass();
        Country country = null;
        // Lazily creates the shared CountryDbManager, reusing CountryDbManager.instance if
        // present. Fails with an uninitialized-property error if mContext has not been set.
        if (LocalDataStore.regionService == null) {
            Context context = LocalDataStore.mContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContext");
                throw null;
            }
            CountryDbManager countryDbManager = CountryDbManager.instance;
            if (countryDbManager == null) {
                countryDbManager = new CountryDbManager(context);
            }
            LocalDataStore.regionService = countryDbManager;
        }
        // The manager is read back from the shared field, which may have been set on an earlier
        // call.
        CountryDbManager countryDbManager2 = LocalDataStore.regionService;
        if (countryDbManager2 != null) {
            // The lookup stores the matching country into the shared reference.
            ObjectRef result = new ObjectRef();
            CountryOpenHelper database = countryDbManager2.helper;
            // With no helper, nothing is queried and result.element stays null.
            if (database != null) {
                database.use(new CountryDomainLookup(languageIndex, countryCode, result));
            }
            country = (Country) result.element;
        }
        // Null when there is no match, no helper or no manager.
        return country;
    }
}
