/*
 * Holds one database plus its own copy of MapDao's configuration, so the identity scope chosen for
 * this session belongs to it alone, and exposes the MapDao bound to that session.
 */
package com.greendao.greendao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig mapDaoConfig;

    private final MapDao mapDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, java.util.Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
                daoConfigMap) {
        super(db);

        mapDaoConfig = daoConfigMap.get(MapDao.class).clone();
        mapDaoConfig.initIdentityScope(type);

        mapDao = new MapDao(mapDaoConfig, this);

        registerDao(Map.class, mapDao);
    }
    
    public void clear() {
        // Empties only this session's entity cache; rows in the table are untouched.
        mapDaoConfig.getIdentityScope().clear();
    }

    public MapDao getMapDao() {
        return mapDao;
    }

}
