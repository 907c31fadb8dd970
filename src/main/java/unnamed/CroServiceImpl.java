package unnamed;

import com.bailongma.android.cro.api.ICroService;

public class CroServiceImpl implements IAppComponent, ICroService {
}
