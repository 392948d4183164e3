package jetbrains.jetpass.dao.dnq.feature

/**
 * Settings of the features page: whether features marked hidden are listed there.
 */
class FeatureDaoService {
    @Volatile
    var isShowHidden: Boolean = false
}
