package org.ow2.petals.util;

import java.util.logging.Logger;

/* ## Log of the start and the end of each operation ## */
public class LoggingUtil {

	private Logger logger ;

	public LoggingUtil ( Logger logger ) {

		this.logger = logger ;
	}

	/* START */
	public void start() {

		// the calling operation is logged as entered
		StackWalker.StackFrame caller = StackWalker.getInstance().walk( frames -> frames.skip( 1 ).findFirst() ).get() ;
		// skip(1) passes over start() itself, so the entry is logged under the method that called
		// start().
		this.logger.entering( caller.getClassName(), caller.getMethodName() ) ;
	}

	/* END */
	public void end() {

		// the calling operation is logged as exited
		StackWalker.StackFrame caller = StackWalker.getInstance().walk( frames -> frames.skip( 1 ).findFirst() ).get() ;
		// skip(1) passes over end() itself, as in start(), so the exit is logged under the caller.
		this.logger.exiting( caller.getClassName(), caller.getMethodName() ) ;
	}

}
