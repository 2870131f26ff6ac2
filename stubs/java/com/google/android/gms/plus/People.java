// Stand-in for Google+ (people): holder of the people results (calls are in Plus.PeopleApi).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.PersonBuffer;

public interface People {
    interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }
}
