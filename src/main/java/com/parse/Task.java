package com.parse;

/*package*/
class Task {
}
